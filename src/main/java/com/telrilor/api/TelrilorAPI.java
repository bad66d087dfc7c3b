/*
 * Wraps a SOAP web service for member registration, phone change and cancellation, and builds each
 * request by filling $-placeholders in fixed XML templates. getWorkGuid has to run first. It
 * fetches an RSA public key (KEYE, KEYN), sends the configured work key and client code encrypted
 * under that key, and 3DES-decrypts the WorkGuid that comes back. The three member calls then put
 * that guid, Base64 encoded, into their envelopes next to a payload 3DES-encrypted with the same
 * work key. They post to one URL and return the response element as JSON text. No state is kept
 * between calls, so the caller carries the guid from getWorkGuid to the member calls.
 */
package com.telrilor.api;

import com.business.common.constant.ConnectorConstants;
import com.business.common.util.HttpClientCallSoapUtil;
import com.telrilor.util.LYF3DESUtils;
import com.telrilor.util.LYFRSAEncrptUtils;
import com.telrilor.vo.TelrilorMember;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 来一份会员相关的WebService接口调用
 */
public class TelrilorAPI {

	private static Logger log = LoggerFactory.getLogger(TelrilorAPI.class);

	/**
	 * 获得来一份会员注册/修改相关接口所需的WorkGuid值
	 * 1)调用AESPublicKey，Base64解码OutString后取KEYE和KEYN
	 * 2)用KEYE和KEYN以RSA方式加密WorkKey和ClientCode
	 * 3)调用WorkGuidGeneration，3DES解密OutString后取WorkGuid
	 */
	public static String getWorkGuid() {
		// The cost logged at the end covers the key request and, when the code is 0, the
		// guid-generation request as well.
		long start = System.currentTimeMillis();
		String aesPublicKeySoapXmlReq ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:lyf=\"http://siebel.com/WebService/LYFDecryptWS\"><soapenv:Header/><soapenv:Body><lyf:AESPublicKey><ClientCode>$ClientCode</ClientCode></lyf:AESPublicKey></soapenv:Body></soapenv:Envelope>";
		aesPublicKeySoapXmlReq = aesPublicKeySoapXmlReq.replace("$ClientCode",ConnectorConstants.TelrilorConstants.LYR_CLIENT_CODE);

		// The body is cut out of the reply and converted by org.json; getJSONObject and getInt
		// throw JSONException when the element or code is missing, and with no try block here that
		// exception reaches the caller.
		String resultXml = HttpClientCallSoapUtil.doPostSoap(ConnectorConstants.TelrilorConstants.LYF_WEBSERVICE_URL,aesPublicKeySoapXmlReq);
		String aesPublicKeySoapXmlRes = HttpClientCallSoapUtil.regex(resultXml, "SOAP-ENV:Body");
		JSONObject aesPublicKeyJson = XML.toJSONObject(aesPublicKeySoapXmlRes).getJSONObject("rpc:AESPublicKeyResponse");
		Integer errorSpcCode = aesPublicKeyJson.getInt("Error_spcCode");
		Integer keye = 0;
		String keyn = "";
		String result = "";
		// Only code 0 goes on; any other code, or an empty result from workGuidGeneration, makes
		// this method return "", so callers must treat an empty string as "no guid".
		if (errorSpcCode == 0){
			String aesOutString = aesPublicKeyJson.getString("OutString");
			// OutString is Base64 text of an XML document whose OutputParameter holds KEYE and
			// KEYN; the bytes are turned into text with the platform default charset.
			String aesBase64DecoderStr = new String(Base64.decodeBase64(aesOutString));

			JSONObject aesOutputParamterJson = XML.toJSONObject(aesBase64DecoderStr).getJSONObject("OutputParameter");
			keye = aesOutputParamterJson.getInt("KEYE");
			keyn = aesOutputParamterJson.getString("KEYN");
			// KEYE is read as an int and turned back into decimal text for the RSA helper, so a
			// KEYE of 17 is passed as "17".
			String workGuidInput = encryptSiebelMsgByRSA(String.valueOf(keye),keyn);
			result = workGuidGeneration(workGuidInput);
		} else {
			log.warn("TelrilorAPI 调用 AesPublicKey 方法返回失败，soapXmlResult="+resultXml);
		}
		// The logged XML is the AESPublicKey reply, not the guid reply.
		log.info("TelrilorAPI 调用 getWorkGuid 耗时cost={}, 方法返回结果，soapXmlResult={}",System.currentTimeMillis()-start,resultXml);
		return result;

	}

	/**
	 * 注册会员接口
	 */
	public static String registerMember(TelrilorMember member){
		long start = System.currentTimeMillis();
		// EnrollmentChannel and Organization are fixed in the template, and the other five fields
		// are filled below.
		String registerInputStringReq = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SiebelMsg><Phone>$Phone</Phone><Name>$Name</Name><Birthday>$Birthday</Birthday><EnrollmentChannel>示例渠道</EnrollmentChannel><OuterData>$OuterData</OuterData><Organization>IF10</Organization><Sex>$Sex</Sex></SiebelMsg>";
		String registerSoapXmlReq ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:lyf=\"http://siebel.com/WebService/LYFDLWS\"><soapenv:Header/><soapenv:Body><lyf:DLRegister><WorkGuid>$WorkGuid</WorkGuid><DecryptStr></DecryptStr><InputString>$InputString</InputString><ClientCode>$ClientCode</ClientCode><TestFlg></TestFlg></lyf:DLRegister></soapenv:Body></soapenv:Envelope>";

		// Every user field goes through escapeXml, so an & or < in a name cannot break the payload
		// XML before encryption, and a null field becomes an empty element.
		registerInputStringReq = registerInputStringReq.replace("$Phone", escapeXml(member.getPhone()));
		registerInputStringReq = registerInputStringReq.replace("$Name", escapeXml(member.getName()));
		registerInputStringReq = registerInputStringReq.replace("$Birthday", escapeXml(member.getBirthday()));
		registerInputStringReq = registerInputStringReq.replace("$Sex", escapeXml(member.getSex()));
		// OuterData is not escaped and goes through String.valueOf, so a null id is written as the
		// text "null".
		registerInputStringReq = registerInputStringReq.replace("$OuterData", String.valueOf(member.getDooolyMemId()));

		// Inside this block any exception, such as a null WorkGuid, an encryption failure or a
		// missing response element, is logged and turns into the "" returned at the end; a null
		// member fails earlier and is not caught.
		try {
			String inputString = LYF3DESUtils.encrypt(registerInputStringReq,ConnectorConstants.TelrilorConstants.LYR_WORK_KEY);
			// The guid is Base64 encoded from its default-charset bytes, the same way as in
			// changePhone and cancelMember.
			registerSoapXmlReq = registerSoapXmlReq.replace("$WorkGuid", Base64.encodeBase64String(member.getWorkGuid().getBytes()));
			registerSoapXmlReq = registerSoapXmlReq.replace("$ClientCode",ConnectorConstants.TelrilorConstants.LYR_CLIENT_CODE);
			registerSoapXmlReq = registerSoapXmlReq.replace("$InputString",inputString);

			String resultXml = HttpClientCallSoapUtil.doPostSoap(ConnectorConstants.TelrilorConstants.LYF_WEBSERVICE_URL,registerSoapXmlReq);
			String registerSoapXmlRes = HttpClientCallSoapUtil.regex(resultXml, "SOAP-ENV:Body");
			JSONObject registerResJson = XML.toJSONObject(registerSoapXmlRes).getJSONObject("rpc:DLRegisterResponse");

			log.info("TelrilorAPI 调用 registerMember 耗时cost={}, 方法返回结果，soapXmlResult={}",System.currentTimeMillis()-start,resultXml);
			// The whole DLRegisterResponse object is returned as JSON text without checking its
			// error code, so callers have to read the code themselves.
			return registerResJson.toString();
		}catch (Exception e){
			log.error("TelrilorAPI 调用 registerMember报错，error={}",e.getMessage(),e);
		}
		return "";
	}

	/**
	 * 手机号修改接口，须在注册之后调用
	 */
	public static String changePhone(String newPhone,String oldPhone,String workGuid){
		long start = System.currentTimeMillis();
		String changeInputStringReq = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SiebelMsg><NewPhone>$NewPhone</NewPhone><OldPhone>$OldPhone</OldPhone></SiebelMsg>";
		changeInputStringReq = changeInputStringReq.replace("$NewPhone",escapeXml(newPhone));
		changeInputStringReq = changeInputStringReq.replace("$OldPhone",escapeXml(oldPhone));

		try {
			// The payload is encrypted with the same work key that getWorkGuid sent under RSA.
			String inputString = LYF3DESUtils.encrypt(changeInputStringReq,ConnectorConstants.TelrilorConstants.LYR_WORK_KEY);

			String changePhoneSoapXmlReq ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:lyf=\"http://siebel.com/WebService/LYFDLWS\"><soapenv:Header/><soapenv:Body><lyf:DLChangePhone><WorkGuid>$WorkGuid</WorkGuid><InputString>$InputString</InputString><ClientCode>$ClientCode</ClientCode></lyf:DLChangePhone></soapenv:Body></soapenv:Envelope>";
			//这里的workGuid都要通过base64编码
			changePhoneSoapXmlReq = changePhoneSoapXmlReq.replace("$WorkGuid",Base64.encodeBase64String(workGuid.getBytes()));
			changePhoneSoapXmlReq = changePhoneSoapXmlReq.replace("$ClientCode",ConnectorConstants.TelrilorConstants.LYR_CLIENT_CODE);
			changePhoneSoapXmlReq = changePhoneSoapXmlReq.replace("$InputString",inputString);

			String resultXml = HttpClientCallSoapUtil.doPostSoap(ConnectorConstants.TelrilorConstants.LYF_WEBSERVICE_URL,changePhoneSoapXmlReq);
			String changePhoneSoapXmlRes = HttpClientCallSoapUtil.regex(resultXml, "SOAP-ENV:Body");
			JSONObject changePhoneResJson = XML.toJSONObject(changePhoneSoapXmlRes).getJSONObject("rpc:DLChangePhoneResponse");

			log.info("TelrilorAPI 调用 changePhone 耗时cost={}, 方法返回结果，soapXmlResult={}",System.currentTimeMillis()-start,resultXml);
			// As in registerMember, the response code is left for the caller, and "" means the
			// call threw.
			return changePhoneResJson.toString();
		}catch (Exception e){
			log.error("TelrilorAPI 调用 changePhone 报错，error={}",e.getMessage(),e);
		}
		return "";
	}

	/**
	 * 取消注册接口
	 */
	public static String cancelMember(String phone,String workGuid){
		long start = System.currentTimeMillis();
		String cancelInputStringReq = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SiebelMsg><Phone>$Phone</Phone></SiebelMsg>";
		cancelInputStringReq = cancelInputStringReq.replace("$Phone", escapeXml(phone));

		try {
			// Same steps as changePhone, with a one-field payload and the MemberQuit operation.
			String inputString =  LYF3DESUtils.encrypt(cancelInputStringReq,ConnectorConstants.TelrilorConstants.LYR_WORK_KEY);

			String cancelSoapXmlReq ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:lyf=\"http://siebel.com/WebService/LYFDLWS\"><soapenv:Header/><soapenv:Body><lyf:MemberQuit><WorkGuid>$WorkGuid</WorkGuid><InputString>$InputString</InputString><ClientCode>$ClientCode</ClientCode></lyf:MemberQuit></soapenv:Body></soapenv:Envelope>";
			cancelSoapXmlReq = cancelSoapXmlReq.replace("$WorkGuid", Base64.encodeBase64String(workGuid.getBytes()));
			cancelSoapXmlReq = cancelSoapXmlReq.replace("$ClientCode",ConnectorConstants.TelrilorConstants.LYR_CLIENT_CODE);
			cancelSoapXmlReq = cancelSoapXmlReq.replace("$InputString",inputString);

			String resultXml = HttpClientCallSoapUtil.doPostSoap(ConnectorConstants.TelrilorConstants.LYF_WEBSERVICE_URL,cancelSoapXmlReq);
			String cancelSoapXmlRes = HttpClientCallSoapUtil.regex(resultXml, "SOAP-ENV:Body");
			JSONObject cancelResJson = XML.toJSONObject(cancelSoapXmlRes).getJSONObject("rpc:MemberQuitResponse");

			log.info("TelrilorAPI 调用 cancelMember 耗时cost={}, 方法返回结果，soapXmlResult={}",System.currentTimeMillis()-start,resultXml);
			// The MemberQuitResponse element is returned as JSON text, and "" is returned when any
			// step threw.
			return cancelResJson.toString();
		}catch (Exception e){
			log.error("TelrilorAPI 调用 cancelMember 报错，error={}",e.getMessage(),e);
		}
		return "";

	}

	/**
	 * RSA方式加密
	 */
	private static String encryptSiebelMsgByRSA(String keye,String keyn){
		// The work key and client code are inserted without escaping, so these constants must not
		// hold XML special characters.
		String siebelMsgXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><SiebelMsg><WorkKey>$workKey</WorkKey><ClientCode>$clientCode</ClientCode></SiebelMsg>";
		siebelMsgXml = siebelMsgXml.replace("$workKey",ConnectorConstants.TelrilorConstants.LYR_WORK_KEY);
		siebelMsgXml = siebelMsgXml.replace("$clientCode",ConnectorConstants.TelrilorConstants.LYR_CLIENT_CODE);
		// The Java literal "\\\\" is two backslashes, so each doubled backslash in the filled
		// message collapses to one before encryption.
		siebelMsgXml = siebelMsgXml.replace("\\\\","\\");

		String result = "";
		// On failure the result stays "", and workGuidGeneration still sends it as an empty
		// InputString.
		try {
			result = LYFRSAEncrptUtils.encrypt(siebelMsgXml,keye,keyn);
		} catch (Exception e) {
			log.error("TelrilorAPI 调用 encryptSiebelMsgByRSA报错，error={}",e.getMessage(),e);
		}
		return result;
	}

	/**
	 * 解析并获取WorkGuid
	 */
	private static String workGuidGeneration(String workGuidInput) {
		String workGuidSoapXmlReq ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:lyf=\"http://siebel.com/WebService/LYFDecryptWS\"><soapenv:Header/><soapenv:Body><lyf:WorkGuidGeneration><InputString>$inputString</InputString></lyf:WorkGuidGeneration></soapenv:Body></soapenv:Envelope>";
		// The RSA output is inserted as is, without escaping.
		workGuidSoapXmlReq = workGuidSoapXmlReq.replace("$inputString",workGuidInput);

		String resultXml = HttpClientCallSoapUtil.doPostSoap(ConnectorConstants.TelrilorConstants.LYF_WEBSERVICE_URL,workGuidSoapXmlReq);
		String workGuidSoapXmlRes = HttpClientCallSoapUtil.regex(resultXml, "SOAP-ENV:Body");
		JSONObject workGuidJson = XML.toJSONObject(workGuidSoapXmlRes).getJSONObject("rpc:WorkGuidGenerationResponse");

		Integer errorSpcCode = workGuidJson.getInt("Error_spcCode");
		String workGuid = "";
		// A nonzero code leaves workGuid as "" and only logs the reply.
		if (errorSpcCode == 0){
			String workGuid3DES = workGuidJson.getString("OutString");
			// OutString is decrypted with the same work key that was just sent under RSA, and the
			// plaintext is XML whose OutputParameter holds WorkGuid.
			String workGuidXml = LYF3DESUtils.decrypt(workGuid3DES,ConnectorConstants.TelrilorConstants.LYR_WORK_KEY);
			JSONObject workGuidParamJSON = XML.toJSONObject(workGuidXml).getJSONObject("OutputParameter");
			workGuid = workGuidParamJSON.getString("WorkGuid");
		}else {
			log.warn("TelrilorAPI 调用 workGuidGeneration 方法返回失败，soapXmlResult="+resultXml);
		}
		return workGuid;
	}

	/**
	 * 转义XML特殊字符，null返回空串
	 */
	private static String escapeXml(String value) {
		// A null value gives "", so a missing field becomes an empty element instead of throwing.
		if (value == null) {
			return "";
		}
		// & is replaced first; otherwise the entities added by the later steps would be escaped
		// again, with "<" becoming "&lt;" and then "&amp;lt;". For example, a<b & 'c' becomes
		// a&lt;b &amp; &apos;c&apos;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
