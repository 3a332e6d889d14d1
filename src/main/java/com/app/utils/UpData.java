/*
 * Sends form fields and one bitmap as a hand-built multipart/form-data POST and parses the JSON
 * reply into a map. The body is written part by part and the stream closed before the status is
 * read; readAll collects the reply as UTF-8.
 */
package com.app.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 图片上传
 */
public class UpData {

	/** 系统属性：联调/测试时的上传地址，设置后代替调用方给的地址 **/
	public static final String PROPERTY_UPLOAD = "app.upload";

	private static final String LINE_END = "\r\n";
	private static final int TIMEOUT = 30000;

	/**
	 * 以 multipart/form-data 上传：params 为文本字段，bitmap 压成 JPEG 作为 file 字段。
	 * 返回服务器回复的 JSON（如 hash、key、urlDownload）；失败或回复不是 JSON 时返回 null。
	 */
	public static Map<String, Object> upPicAndTextForPost(String url,
			Map<String, String> params, Bitmap bitmap) {
		// A non-empty system property overrides the caller's URL for every upload.
		String target = System.getProperty(PROPERTY_UPLOAD);
		if (TextUtils.isEmpty(target)) {
			target = url;
		}
		// A random boundary per request makes a clash with field or image bytes unlikely.
		String boundary = "----linyi" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.writeBytes("--" + boundary + LINE_END);
					// Lines that carry caller text are encoded as UTF-8, because writeBytes keeps
					// only the low byte of each char and would garble non-ASCII names.
					out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
							+ LINE_END).getBytes("UTF-8"));
					out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END);
					out.writeBytes(LINE_END);
					out.write((entry.getValue() == null ? "" : entry.getValue()).getBytes("UTF-8"));
					out.writeBytes(LINE_END);
				}
			}
			if (bitmap != null) {
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				// JPEG at quality 90; the file name is just the current time in milliseconds.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				out.writeBytes("--" + boundary + LINE_END);
				out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ System.currentTimeMillis() + ".jpg\"" + LINE_END);
				out.writeBytes("Content-Type: image/jpeg" + LINE_END);
				out.writeBytes(LINE_END);
				out.write(jpeg.toByteArray());
				out.writeBytes(LINE_END);
			}
			// The closing delimiter adds two dashes after the boundary.
			out.writeBytes("--" + boundary + "--" + LINE_END);
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// Any status other than 200 gives null.
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String body = readAll(conn.getInputStream());
			// A leading byte-order mark is stripped, since JSONObject rejects text that does not
			// start with a JSON value.
			if (body.startsWith("\ufeff")) {
				body = body.substring(1);
			}
			return JsonUtils.jsonToMap(new JSONObject(body));
		} catch (Exception e) {
			// Network, encoding and JSON errors all end here as null.
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int n;
			while ((n = in.read(data)) != -1) {
				buffer.write(data, 0, n);
			}
			return new String(buffer.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

}
