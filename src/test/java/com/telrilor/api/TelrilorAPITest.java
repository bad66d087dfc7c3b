/*
 * Starts an in-process service on a free port, points the service URL property at it, then drives
 * TelrilorAPI against it, reading each result as JSON and checking its Error_spcCode, where 0
 * means accepted. All tests share one server, so its member records persist between them; each
 * test that registers uses its own phone numbers, which keeps the outcomes independent of test
 * order.
 */
package com.telrilor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.telrilor.vo.TelrilorMember;

import lyf.LyfServiceStub;

/**
 * 通过TelrilorAPI调用本机的来一份替身服务
 */
public class TelrilorAPITest {

	private static String workGuid;

	@BeforeClass
	public static void startService() throws Exception {
		HttpServer server = LyfServiceStub.start(0);
		// Must run before ConnectorConstants.TelrilorConstants is first initialised in this JVM,
		// since its URL is read only once.
		System.setProperty("lyf.webservice.url", "http://localhost:" + server.getAddress().getPort() + "/");
		workGuid = TelrilorAPI.getWorkGuid();
	}

	private static int register(String phone) {
		TelrilorMember member = new TelrilorMember();
		member.setPhone(phone);
		member.setName("张三");
		member.setBirthday("1990-01-01");
		member.setSex("M");
		member.setDooolyMemId(1L);
		member.setWorkGuid(workGuid);
		return errorCode(TelrilorAPI.registerMember(member));
	}

	private static int errorCode(String result) {
		return new JSONObject(result).getInt("Error_spcCode");
	}

	@Test
	public void getWorkGuidReturnsWorkGuid() {
		assertFalse(TelrilorAPI.getWorkGuid().isEmpty());
	}

	@Test
	public void registerMemberRegisters() {
		assertEquals(0, register("13800000001"));
		TelrilorMember member = new TelrilorMember();
		member.setPhone("13800000006");
		member.setName("李四");
		member.setWorkGuid(workGuid);
		assertEquals(0, errorCode(TelrilorAPI.registerMember(member)));
	}

	@Test
	public void changePhoneMovesMember() {
		register("13800000002");
		assertEquals(0, errorCode(TelrilorAPI.changePhone("13800000003", "13800000002", workGuid)));
		// The old phone no longer belongs to a member, so cancelling it is refused.
		assertNotEquals(0, errorCode(TelrilorAPI.cancelMember("13800000002", workGuid)));
		assertEquals(0, errorCode(TelrilorAPI.cancelMember("13800000003", workGuid)));
	}

	@Test
	public void cancelMemberRemovesMember() {
		register("13800000004");
		assertEquals(0, errorCode(TelrilorAPI.cancelMember("13800000004", workGuid)));
		// After cancellation the same phone can register again.
		assertEquals(0, register("13800000004"));
	}

	@Test
	public void refusalsComeBackAsErrorCode() {
		register("13800000005");
		assertNotEquals(0, register("13800000005"));
		assertNotEquals(0, errorCode(TelrilorAPI.cancelMember("13800000009", workGuid)));
	}
}
