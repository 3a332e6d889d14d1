/*
 * Sends HTTP requests to the server and returns the response body as a string, or null when the
 * request fails. GET requests go through the Commons HttpClient 3 client with parameters appended
 * to the URL. POST requests use the HttpComponents client with a URL-encoded form body. Both query
 * methods attach identifying headers: client version, OS version, and the login and
 * push-registration values read through UserInfoUtils. Exceptions are caught and printed, and a
 * helper returns the first non-loopback local IP address.
 */
package com.app.utils;

import android.os.Build;
import android.util.Log;

import com.app.app.ExitApplication;
import com.app.result.PushInfo;
import com.app.result.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * The application instance is captured once when the class loads and supplies the
	 * clientVersion header.
	 */
	static final ExitApplication app = ExitApplication.getInstance();

	public static String queryStringForGet(String url,
			List<Map<String, Object>> data) {
		String form_values = null;
		try {
			if (url != null) {
				List<Header> headers = new ArrayList<Header>();
				headers.add(new Header("apiVersionapi", "1.0"));
				headers.add(new Header("clientVersion", app.getVersionName()));
				headers.add(new Header("clientType", "android"));
				headers.add(new Header("OSVersion", "android "
						+ android.os.Build.VERSION.RELEASE));

				UserInfo info = UserInfoUtils.getLoginInfo(ExitApplication
						.getInstance().getApplicationContext());

				// The login headers are added only when a login record exists; the POST path sends
				// empty placeholders instead.
				if (info != null) {
					headers.add(new Header("userID", info.getUserID()));
					headers.add(new Header("time", info.getTime()));
					headers.add(new Header("checkCode", info.getCheckCode()));
				}

				PushInfo pushInfo = UserInfoUtils.getBaiduPush(ExitApplication
						.getInstance().getApplicationContext());
				if (pushInfo != null) {
					headers.add(new Header("buserID", pushInfo.getUserId()));
					headers.add(new Header("channelID", pushInfo.getChannelId()));
				}
				if (data != null) {

					// The "?1=1" seed lets every pair be appended with "&": "/list" with {page=2}
					// becomes "/list?1=1&page=2". Keys are appended unencoded, values are UTF-8
					// URL-encoded after string concatenation, and a null value is sent as "null".
					if (!url.contains("?")) {
						url += "?1=1";
					}
					for (Map<String, Object> dataMap : data) {
						for (Map.Entry<String, Object> entry : dataMap
								.entrySet()) {
							url += "&" + entry.getKey() + "="
									+ URLEncoder.encode(entry.getValue() + "",
											"utf-8");
						}
					}
				}
				HttpClient client = new HttpClient();

				// The header list is installed as a host-level default parameter, so the GetMethod
				// sends it without adding each header itself.
				client.getHostConfiguration().getParams()
						.setParameter("http.default-headers", headers);
				client.getParams()
						.setParameter("http.useragent",
								"Mozilla/5.0 (X11; U; Linux i686; en; rv:1.9.1.2) Gecko/20090803 Fedora/3.5");

				HttpConnectionManagerParams managerParams = client
						.getHttpConnectionManager().getParams();
				// 设置连接超时时间(单位毫秒)
				managerParams.setConnectionTimeout(10000);
				// 设置读数据超时时间(单位毫秒)
				managerParams.setSoTimeout(15000);

				HttpMethod method = null;
				method = new GetMethod(url);
				client.executeMethod(method);
				// Only status 200 yields a body, and any other status leaves form_values null.
				if (method.getStatusCode() == 200) {
					form_values = method.getResponseBodyAsString();
					method.releaseConnection();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return form_values;
	}

	/**
	 * 发送JSON消息给服务器
	 */
	public static String writeStringForPost(String url, String jsonString) {
		// The whole JSON text goes in one form field named "json", UTF-8 encoded, with none of the
		// identifying headers; the method returns the body on 200 and null otherwise.
		if (url != null) {
			HttpPost httppost = new HttpPost(url);
			ArrayList<BasicNameValuePair> nameValuelist = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair pair = new BasicNameValuePair("json", jsonString);
			nameValuelist.add(pair);
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						nameValuelist, "UTF-8");// 转换为utf-8
				httppost.setEntity(entity);

				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse resp = client.execute(httppost);
				if (resp.getStatusLine().getStatusCode() == 200) {
					HttpEntity resultentity = resp.getEntity();
					String receive = EntityUtils.toString(resultentity);
					if (receive != null) {
						return receive;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String queryStringForPost(String url,
			List<Map<String, Object>> data) {
		String strResult = null;
		HttpResponse httpResponse;
		HttpPost httpRequest = new HttpPost(url);

		httpRequest.addHeader("apiVersion", "2.0");
		httpRequest.addHeader("clientVersion", app.getVersionName());
		httpRequest.addHeader("clientType", "android");
		httpRequest.addHeader("OSVersion", "android "
				+ android.os.Build.VERSION.RELEASE);
		UserInfo info = UserInfoUtils.getLoginInfo(ExitApplication
				.getInstance().getApplicationContext());

		// Without a stored login the three fields are still sent as empty strings, so the server
		// always receives these header names.
		if (info != null) {
			httpRequest.addHeader("userID", info.getUserID());
			httpRequest.addHeader("time", info.getTime());
			httpRequest.addHeader("checkCode", info.getCheckCode());
		} else {
			httpRequest.addHeader("userID", "");
			httpRequest.addHeader("time", "");
			httpRequest.addHeader("checkCode", "");
		}

		PushInfo pushInfo = UserInfoUtils.getBaiduPush(ExitApplication
				.getInstance().getApplicationContext());

		if (pushInfo != null) {
			httpRequest.addHeader("buserID", pushInfo.getUserId());
			httpRequest.addHeader("channelID", pushInfo.getChannelId());
		}
		// Every map in data is flattened into one form, so a key found in two maps is sent twice;
		// values are concatenated to text, which turns null into "null".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (data != null) {
			for (Map<String, Object> dataMap : data) {
				for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue() + ""));
				}
			}
		}

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse = new DefaultHttpClient().execute(httpRequest);

			// Only a 200 response is returned; for any other status the body is logged under the
			// tag "error" and the method returns null, because strResult is never assigned.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				return strResult;
			} else {
				String r = EntityUtils.toString(httpResponse.getEntity());
				Log.e("error", r);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * address, which may be IPv4 or IPv6. It returns null when there is none or listing fails.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) enumeration
						.nextElement();
				Enumeration inetAddresses = nif.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress ip = (InetAddress) inetAddresses.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;

	}

}
