/*
 * Sends GET or POST requests to the single endpoint Constant.MBASEURL through the application's
 * shared Volley queue, wiring the responses to a VolleyInterface's listeners. Each call first
 * cancels queued requests carrying the same tag, so a repeated call supersedes the earlier one.
 * Both methods attach the same headers, built when Volley asks for them: fixed API and client
 * details, plus login credentials and push ids read from stored user data. The most recently built
 * request is kept in a static field.
 */
package com.app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.result.PushInfo;
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class VolleyRequest
{
    /**
     * Captured once when the class loads and used for the clientVersion header.
     */
    static final ExitApplication app = ExitApplication.getInstance();

    public static Context	        context;
    public static StringRequest	    stringRequest	;

    /**
     * Volley Get请求
     */
    public static void RequestGet(Context context, String tag,
            final Map<String, String> mheaders,Map<String, String> params, VolleyInterface vif) {
        // Drops any pending request with this tag so that only the newest one for the tag delivers
        // a result.
        ExitApplication.getHttpRequestQueues().cancelAll(tag);
        // Example: params {a=1, b=2} gives MBASEURL?a=1&b=2, in the map's iteration order. Each
        // value is URL-encoded (UTF-8), so callers pass plain text. With null or empty params the
        // URL ends in "?".
        StringBuilder	url	= new StringBuilder(Constant.MBASEURL + "?");
        if (params != null && params.size() > 0) {
        	int	index	= 0;
			for (String key	: params.keySet()) {
				String value	= params.get(key);
				url.append(key + "=" + Uri.encode(value));
				if (index	< params.size()-1) {
					url.append("&");
				}
				index++;
			}
		}
        stringRequest = new StringRequest(Request.Method.GET,url.toString(), vif.loadingListener(),
        		vif.errorListener()){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	// getHeaders runs when Volley executes the request, so login and push data are
            	// read at send time rather than when RequestGet is called.
            	Map<String, String> mheader = null;
            	 if (mheaders != null) {
            		 // The caller's map is used directly, so the standard headers below are
            		 // written into it and replace any caller entries with the same names.
            		 mheader = mheaders;
            	} else {
                    mheader = new HashMap<String, String>();
            	}
                mheader.put("apiVersion", "2.0");
                mheader.put("clientVersion", app.getVersionName());
                mheader.put("clientType", "android");
                mheader.put("OSVersion", "android "+Build.VERSION.RELEASE);
                //登录的时候需要验证
                UserInfo	userInfo	=	UserInfoUtils.getLoginInfo(ExitApplication.getInstance().getApplicationContext());
                if (userInfo != null) {
				// Credential headers are sent only when a user id is present; time and checkCode
				// come from the same stored login record.
				if (StringUtils.isEmpty(userInfo.getUserID())) {
				}else {
					mheader.put("userID", userInfo.getUserID());
					mheader.put("time", userInfo.getTime());
					mheader.put("checkCode", userInfo.getCheckCode());
				}
				}
                //百度推送存在则传
                PushInfo push	=	UserInfoUtils.getBaiduPush(ExitApplication.getInstance().getApplicationContext());
                // Push identifiers are added only when push registration data has been stored.
                if (push != null) {
                	mheader.put("buserID", push.getUserId());
                	mheader.put("channelID", push.getChannelId());
				}
                return mheader;
            };
        };
        // A 30000 ms timeout, zero retries and a backoff multiplier of 1.0, so a slow or failed
        // request is reported once and never resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        stringRequest.setTag(tag);
        ExitApplication.getHttpRequestQueues().add(stringRequest);
        ExitApplication.getHttpRequestQueues().start();
    }

    /**
     * Volley Post请求
     */
    public static void RequestPost(Context context, String tag,
            final Map<String, String> mheaders,final Map<String, String> params, final VolleyInterface vif) {
        ExitApplication.getHttpRequestQueues().cancelAll(tag);
        // POST goes to the bare base URL, and its parameters travel in the form body through
        // getParams instead of the query string.
        stringRequest = new StringRequest(Request.Method.POST, Constant.MBASEURL, vif.loadingListener(),
        		vif.errorListener()){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	// Same header construction as in RequestGet, including writing into the caller's
            	// map when one is given.
            	Map<String, String> mheader = null;
            	 if (mheaders != null) {
            		 mheader = mheaders;
            	} else {
                    mheader = new HashMap<String, String>();
            	}
                mheader.put("apiVersion", "2.0");
                mheader.put("clientVersion", app.getVersionName());
                mheader.put("clientType", "android");
                mheader.put("OSVersion", "android "+Build.VERSION.RELEASE);
                //登录的时候需要验证
                UserInfo	userInfo	=	UserInfoUtils.getLoginInfo(ExitApplication.getInstance().getApplicationContext());
                if (userInfo != null) {
				if (StringUtils.isEmpty(userInfo.getUserID())) {
				}else {
					mheader.put("userID", userInfo.getUserID());
					mheader.put("time", userInfo.getTime());
					mheader.put("checkCode", userInfo.getCheckCode());
				}
				}
                //百度推送存在则传
                PushInfo push	=	UserInfoUtils.getBaiduPush(ExitApplication.getInstance().getApplicationContext());
                if (push != null) {
                	mheader.put("buserID", push.getUserId());
                	mheader.put("channelID", push.getChannelId());
				}
                return mheader;
            };
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returned as given; Volley form-encodes a non-empty map as the body and sends no
                // body when it is null or empty.
                return params;
            };
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        stringRequest.setTag(tag);
        ExitApplication.getHttpRequestQueues().add(stringRequest);
        ExitApplication.getHttpRequestQueues().start();
    }

}
