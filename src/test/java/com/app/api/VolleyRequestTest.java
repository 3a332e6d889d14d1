/*
 * Checks VolleyInterface's listeners and VolleyRequest's GET and POST helpers. Outcome records the
 * last callback as a tagged string. answer and failure feed a body or a Volley error straight into
 * the listeners, with no network. The last two tests send real requests to the stub server and
 * then read VolleyRequest.stringRequest, the last request built, for its URL and headers. Only a
 * body whose errorCode is 0 reaches onMySuccess; every other body reaches onMyError with its
 * errorStr or a fixed fallback message.
 */
package com.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.app.AppTestBase;
import com.app.constant.Constant;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestTest extends AppTestBase {

	/** Keeps what the request ended with: "ok:" + body or "error:" + message. */
	static class Outcome extends VolleyInterface {
		/**
		 * volatile, so the waitUntil lambdas on the test thread see a result written from
		 * whichever thread delivers the callback.
		 */
		volatile String result;

		Outcome(Context context) {
			super(context);
		}

		@Override
		public void onMySuccess(String body) {
			result = "ok:" + body;
		}

		@Override
		public void onMyError(VolleyError error) {
			result = "error:" + error.getMessage();
		}
	}

	/**
	 * onResponse is called directly, so result is already set when it returns, and no waiting is
	 * needed.
	 */
	private static String answer(String body) {
		Outcome o = new Outcome(RuntimeEnvironment.getApplication());
		o.loadingListener().onResponse(body);
		return o.result;
	}

	private static String failure(VolleyError error) {
		Outcome o = new Outcome(RuntimeEnvironment.getApplication());
		o.errorListener().onErrorResponse(error);
		return o.result;
	}

	@Test
	public void bodiesPassOnlyWithErrorCodeZero() {
		String ok = "{\"errorCode\":0,\"errorStr\":\"操作成功\",\"results\":[]}";
		assertEquals("ok:" + ok, answer(ok));
		// A nonzero errorCode turns the server's errorStr into the error message.
		assertEquals("error:您尚未登录，请先登录", answer("{\"errorCode\":2,\"errorStr\":\"您尚未登录，请先登录\"}"));
		// A body that is not JSON, or JSON without errorCode, gets the generic system-error text;
		// an empty body gets its own separate text.
		assertEquals("error:系统异常，请重新尝试！", answer("<html>502</html>"));
		assertEquals("error:系统异常，请重新尝试！", answer("{\"errorStr\":\"没有错误码\"}"));
		assertEquals("error:请求返回失败，请重新尝试！", answer(""));
	}

	@Test
	public void volleyErrorsBecomeMessages() {
		// Each Volley error subclass maps to its own fixed message, and a plain VolleyError falls
		// back to the generic text, whatever message it carries.
		assertEquals("error:网络异常!", failure(new NetworkError()));
		assertEquals("error:服务器异常!", failure(new ServerError()));
		assertEquals("error:认证失败!", failure(new AuthFailureError()));
		assertEquals("error:数据格式化异常!", failure(new ParseError()));
		assertEquals("error:连接超时，请重新尝试!", failure(new TimeoutError()));
		assertEquals("error:系统异常，请重新尝试！", failure(new VolleyError("x")));
	}

	@Test
	public void getSendsParamsInTheUrlAndTheLoginHeaders() throws Exception {
		// LinkedHashMap keeps insertion order, which the exact URL assertion below depends on.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("r", "user/getmyinfo");
		params.put("page", "1");
		final Outcome out = new Outcome(RuntimeEnvironment.getApplication());
		VolleyRequest.RequestGet(RuntimeEnvironment.getApplication(), "t", null, params, out);
		waitUntil(() -> out.result != null);
		// No one is logged in yet, so the server's not-logged-in errorStr arrives through
		// onMyError.
		assertEquals("error:您尚未登录，请先登录", out.result);
		// Parameters are joined after "?" with "&", and their values are URL-encoded, so
		// "user/getmyinfo" becomes "user%2Fgetmyinfo".
		assertEquals(Constant.MBASEURL + "?r=user%2Fgetmyinfo&page=1", VolleyRequest.stringRequest.getUrl());

		// A value with a space, '+', '&', '=' or Chinese text reaches the server as it was.
		Map<String, String> odd = new LinkedHashMap<String, String>();
		odd.put("r", "setting/detail");
		odd.put("settingname", "a+b c&d=e 奖励");
		final Outcome named = new Outcome(RuntimeEnvironment.getApplication());
		VolleyRequest.RequestGet(RuntimeEnvironment.getApplication(), "t", null, odd, named);
		waitUntil(() -> named.result != null);
		// The server repeats the setting name in its error, so getting back "a+b c&d=e 奖励"
		// unchanged shows the encoding survives the round trip.
		assertEquals("error:该设置不存在：a+b c&d=e 奖励", named.result);

		String userID = loginAs("13900000541").getUserID();
		final Outcome in = new Outcome(RuntimeEnvironment.getApplication());
		VolleyRequest.RequestGet(RuntimeEnvironment.getApplication(), "t", null, params, in);
		waitUntil(() -> in.result != null);
		assertTrue(in.result, in.result.startsWith("ok:") && in.result.contains("13900000541"));
		// stringRequest holds only the most recent request, so it is read straight after this
		// call's wait.
		Map<String, String> headers = VolleyRequest.stringRequest.getHeaders();
		// After login, each GET carries apiVersion 2.0, clientType android and the logged-in
		// userID as headers.
		assertEquals("2.0|android|" + userID, headers.get("apiVersion") + "|" + headers.get("clientType") + "|"
				+ headers.get("userID"));
	}

	@Test
	public void postSendsTheFormAndFillsTheCallersHeaders() throws Exception {
		loginAs("13900000542");
		// A HashMap is enough here because nothing checks the order of the form fields.
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "user/updateusername");
		params.put("username", "老王");
		Map<String, String> headers = new HashMap<String, String>();
		final Outcome out = new Outcome(RuntimeEnvironment.getApplication());
		// The caller's empty headers map is filled in place, which the apiVersion assertion below
		// relies on.
		VolleyRequest.RequestPost(RuntimeEnvironment.getApplication(), "t", headers, params, out);
		waitUntil(() -> out.result != null);
		assertTrue(out.result, out.result.startsWith("ok:"));
		assertEquals(Constant.MBASEURL, VolleyRequest.stringRequest.getUrl());
		assertEquals("2.0", headers.get("apiVersion"));
		// Reading the user back through the API shows the POST actually changed the username on
		// the server.
		assertEquals("老王", ((Map<?, ?>) call("user/getmyinfo").get("results")).get("username"));
	}
}
