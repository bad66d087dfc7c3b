/*
 * Holds the member service settings, each read from a system property only once, when
 * TelrilorConstants is initialised, so later changes to the property are ignored.
 */
package com.business.common.constant;

/**
 * 对接第三方接口的常量
 */
public class ConnectorConstants {

	/**
	 * 来一份WebService的配置，可由系统属性覆盖，默认指向本机的替身服务
	 */
	public static class TelrilorConstants {

		public static final String LYF_WEBSERVICE_URL = System.getProperty("lyf.webservice.url", "http://localhost:8088/");

		public static final String LYR_CLIENT_CODE = System.getProperty("lyr.client.code", "DOOOLY");

		public static final String LYR_WORK_KEY = System.getProperty("lyr.work.key", "DooolyLyfSampleWorkKey24");
	}
}
