/*
 * Posts a SOAP envelope over HTTP and reads element text from the reply with a regular expression;
 * since doPostSoap returns an empty string on I/O failure, regex then yields empty text for every
 * tag.
 */
package com.business.common.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以HttpClient方式调用SOAP WebService
 */
public class HttpClientCallSoapUtil {

	private static Logger log = LoggerFactory.getLogger(HttpClientCallSoapUtil.class);

	/**
	 * POST SOAP报文，返回响应报文，出错时返回空串
	 */
	public static String doPostSoap(String url, String soapXml) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
		httpPost.setEntity(new StringEntity(soapXml, "UTF-8"));
		// Client and response are closed on every path; the status code is not checked, so any
		// reply body is returned.
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(httpPost)) {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			log.error("HttpClientCallSoapUtil 调用 doPostSoap 报错，url={}，error={}", url, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * 取第一个tag标签内的内容，没有则返回空串
	 */
	public static String regex(String xml, String tag) {
		String quotedTag = Pattern.quote(tag);
		// The tag is matched literally and may carry attributes but no namespace prefix; the lazy
		// DOTALL group spans lines and stops at the first closing tag, so a Code element with
		// attributes and text 0 gives 0.
		Matcher matcher = Pattern.compile("<" + quotedTag + "(?:\\s[^>]*)?>(.*?)</" + quotedTag + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}
}
