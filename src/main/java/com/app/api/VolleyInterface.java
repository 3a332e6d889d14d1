/*
 * Turns Volley callbacks into two abstract hooks that callers implement: onMySuccess receives the
 * raw body only when its JSON errorCode is 0, and onMyError receives a VolleyError carrying a
 * user-facing message. loadingListener and errorListener each build a fresh listener, store it in
 * a static field shared by all instances, and return it for a request. Each listener calls back
 * into the instance that built it.
 */
package com.app.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.app.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Volley请求成功或者失败接口
 * 
 */
public abstract class VolleyInterface {
	public Context	context;
	/**
	 * Static, so each call to loadingListener from any instance replaces it; a request keeps the
	 * listener object it was handed.
	 */
	public static Listener<String> listener;
	public static ErrorListener		errorListener;

	public VolleyInterface(Context context) {
		this.context = context;
	}

	public abstract void onMySuccess(String result);

	public abstract void onMyError(VolleyError error);



	/**
	 * 设置监听返回的状态数据
	 */
	public Listener<String> loadingListener() {
		listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// An empty body is reported as a failure without being parsed.
				if (StringUtils.isEmpty(response)) {
					VolleyError e = new VolleyError("请求返回失败，请重新尝试！");
					onMyError(e);
				} else {
					Gson gson = new Gson();
					try{
						JsonObject json = gson.fromJson(response, JsonObject.class);
						// If parsing yields null, neither callback is invoked.
						if (json != null) {
							final JsonElement errorCode = json.get("errorCode");
							// A missing or non-numeric errorCode throws here and lands in the
							// catch below, which reports the generic system error.
							final int status = errorCode.getAsInt();
							switch (status) {
							case 0:
								onMySuccess(response);
								break;
							default:
								// Any nonzero code, for example 1, passes the server's errorStr
								// through as the error message.
								final String errorStr = json.get("errorStr")
										.getAsString();
								VolleyError e = new VolleyError(errorStr);
								onMyError(e);
								break;
							}
						}
					}catch (Exception e) {
						VolleyError err = new VolleyError("系统异常，请重新尝试！");
						onMyError(err);
					}
				}
			}

		};
		return listener;
	}

	/**
	 * 设置监听返回错误数据
	 */
	public ErrorListener errorListener() {
		 errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyError err = null;
				// The first matching instanceof wins, so the order of these checks decides the
				// message for subclasses.
				if (error instanceof NetworkError) {
					err = new VolleyError("网络异常!");
				}else if (error instanceof ServerError) {
					err = new VolleyError("服务器异常!");
				}else if (error instanceof AuthFailureError) {
					err = new VolleyError("认证失败!");
				}else if (error instanceof ParseError) {
					err = new VolleyError("数据格式化异常!");
				}else if (error instanceof NoConnectionError) {
					err = new VolleyError("网络无连接!");
				}else if (error instanceof TimeoutError) {
					err = new VolleyError("连接超时，请重新尝试!");
				}else {
					err = new VolleyError("系统异常，请重新尝试！");
				}
				onMyError(err);
			}
		};
		return errorListener;
	}
}
