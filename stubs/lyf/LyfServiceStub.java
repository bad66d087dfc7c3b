/*
 * Stand-in for the LYF (laiyifen) Siebel SOAP web service, which can't be had here.
 * JDK only; keeps its RSA key pair, WorkGuids and members in memory.
 * Operations: AESPublicKey, WorkGuidGeneration, DLRegister, DLChangePhone, MemberQuit.
 * Start: java stubs/lyf/LyfServiceStub.java 8088
 */
package lyf;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves every path with one handler: it takes the first element inside the SOAP Body as the
 * operation name, runs it, and wraps the outcome in an element named after the operation plus
 * Response, holding Error_spcCode 0 and an optional OutString, or code 1 and the XML-escaped
 * exception message, sent with HTTP status 200. WorkGuidGeneration RSA-decrypts InputString in
 * 128-byte blocks, then returns a random WorkGuid 3DES-encrypted under the request's WorkKey and
 * remembers that key. DLRegister, DLChangePhone and MemberQuit take that WorkGuid Base64-encoded,
 * look up its key and 3DES-decrypt InputString with it. Handling is synchronized, so requests
 * touch the maps one at a time.
 */
public class LyfServiceStub {

	private final KeyPair keyPair;

	private final Map<String, String> workKeys = new HashMap<>();

	private final Map<String, String> members = new HashMap<>();

	private LyfServiceStub() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();
	}

	/** Starts the stand-in on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port) throws Exception {
		LyfServiceStub stub = new LyfServiceStub();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("LYF stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher operation = Pattern.compile("<(?:[\\w-]+:)?Body[^>]*>\\s*<(?:[\\w-]+:)?(\\w+)").matcher(request);
		String op = operation.find() ? operation.group(1) : "Unknown";
		String result;
		try {
			String out = answer(op, request);
			result = "<Error_spcCode>0</Error_spcCode><Error_spcMessage></Error_spcMessage>" + (out == null ? "" : "<OutString>" + out + "</OutString>");
		} catch (Exception e) {
			String message = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			result = "<Error_spcCode>1</Error_spcCode><Error_spcMessage>" + message + "</Error_spcMessage>";
		}
		byte[] body = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><rpc:" + op
				+ "Response xmlns:rpc=\"http://siebel.com/WebService/LYF\">" + result + "</rpc:" + op
				+ "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Does the operation; returns its OutString (null for none), or throws to refuse. */
	private String answer(String op, String request) throws Exception {
		switch (op) {
		case "AESPublicKey":
			if (text(request, "ClientCode").isEmpty()) {
				throw new IllegalArgumentException("ClientCode is empty");
			}
			RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
			String keys = "<OutputParameter><KEYE>" + publicKey.getPublicExponent().toString(16) + "</KEYE><KEYN>"
					+ publicKey.getModulus().toString(16) + "</KEYN></OutputParameter>";
			return Base64.getEncoder().encodeToString(keys.getBytes(StandardCharsets.UTF_8));
		case "WorkGuidGeneration":
			String siebelMsg = rsaDecrypt(text(request, "InputString"));
			String workKey = text(siebelMsg, "WorkKey");
			if (workKey.isEmpty() || text(siebelMsg, "ClientCode").isEmpty()) {
				throw new IllegalArgumentException("WorkKey or ClientCode is missing");
			}
			String workGuid = UUID.randomUUID().toString();
			String out = des(Cipher.ENCRYPT_MODE, workKey, "<OutputParameter><WorkGuid>" + workGuid + "</WorkGuid></OutputParameter>");
			workKeys.put(workGuid, workKey);
			return out;
		case "DLRegister":
		case "DLChangePhone":
		case "MemberQuit":
			String key = workKeys.get(new String(Base64.getDecoder().decode(text(request, "WorkGuid")), StandardCharsets.UTF_8));
			if (key == null) {
				throw new IllegalArgumentException("unknown WorkGuid");
			}
			String input = des(Cipher.DECRYPT_MODE, key, text(request, "InputString"));
			if (op.equals("DLRegister")) {
				String phone = text(input, "Phone");
				if (members.containsKey(phone)) {
					throw new IllegalArgumentException("Phone is already a member");
				}
				members.put(phone, text(input, "Name"));
			} else if (op.equals("DLChangePhone")) {
				String newPhone = text(input, "NewPhone");
				String oldPhone = text(input, "OldPhone");
				if (!members.containsKey(oldPhone) || members.containsKey(newPhone)) {
					throw new IllegalArgumentException("OldPhone is not a member, or NewPhone is one");
				}
				members.put(newPhone, members.remove(oldPhone));
			} else if (members.remove(text(input, "Phone")) == null) {
				throw new IllegalArgumentException("Phone is not a member");
			}
			return null;
		default:
			throw new IllegalArgumentException("unknown operation " + op);
		}
	}

	private String rsaDecrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		byte[] data = Base64.getDecoder().decode(base64);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += 128) {
			plain.write(cipher.doFinal(data, offset, Math.min(128, data.length - offset)));
		}
		return plain.toString(StandardCharsets.UTF_8);
	}

	private static String des(int mode, String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 24, "DESede"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/** The content of the first element named tag, with any prefix, or "". */
	private static String text(String xml, String tag) {
		Matcher matcher = Pattern.compile("<(?:[\\w-]+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}
}
