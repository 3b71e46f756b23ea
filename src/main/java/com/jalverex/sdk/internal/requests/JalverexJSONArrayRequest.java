/*
 * Builds a Volley JSON-array request that is never cached and never retried, and attaches
 * identifying and signing headers each time Volley asks for them. getHeaders assembles a
 * slash-joined User-Agent, copies two configuration values into x-vvc-u and x-vvc-t, and adds a
 * fresh signature from getSignature, so each call produces a new timestamped signature.
 */
package com.jalverex.sdk.internal.requests;

import android.annotation.SuppressLint;
import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * JSON request class, elaborates an auth signature and a User-agent request header
 */
@SuppressLint("DefaultLocale")
public class JalverexJSONArrayRequest extends JsonArrayRequest {

    public String params; 

	/**
	 * Creates a new JSON request
	 * 
	 * @param method Request method
	 * @param url Request URL
	 * @param jsonRequest Request content
	 * @param listener Callback on success
	 * @param errorListener Callback on error
	 */
	public JalverexJSONArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		
		setShouldCache(false);
		
		// A 30-second timeout, zero retries and a zero backoff multiplier, so a timed-out request
		// fails once and is not resent.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
	}
	
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		
		String val;
		int i;
		
		ArrayList<String> ua = new ArrayList<String>();
		ua.add(JalverexUtils._getJalverexSDKName());
		ua.add(JalverexUtils._getJalverexSDKVersion());
		ua.add(android.os.Build.MODEL);
		ua.add("Android OS");
		ua.add(Build.VERSION.RELEASE);
		if (JalverexCore.manager().getDeveloperMode()) {
			ua.add("dev");
		}
		
		StringBuilder uaString = new StringBuilder();
		// The separator goes only between items: five parts give four slashes and no trailing
		// slash, and developer mode adds a sixth part, dev.
		for (i = 0; i < ua.size(); i++) {
			val = ua.get(i);
			uaString.append(val);
			if (i+1 != ua.size()) {
				uaString.append('/');
			}
		}
		
		headers.put("User-Agent", uaString.toString());
		
		headers.put("x-vvc-u", JalverexConfigurationManager.manager().getVVCU());
		headers.put("x-vvc-t", JalverexConfigurationManager.manager().getVVCT());
		
		headers.put("x-vvc-sig", getSignature());
		
		return headers;
	}
	
	/**
	 * Generates an auth signature
	 * 
	 * @return auth signature
	 */
	@SuppressLint("DefaultLocale")
	private static String getSignature() {
		String appName = JalverexUtils.applicationBundleName();
		
		long millisecs = System.currentTimeMillis();
		
		// The signature is the current time in milliseconds, a slash, and the MD5 of bundle name,
		// service ID and that same time joined together, e.g. time 1234 gives 1234/ followed by
		// the hash. The time is read once, so the prefix always matches the value that was hashed.
		String hash = appName + JalverexCore.manager().getServiceID() + millisecs;

		String md5 = JalverexUtils._md5(hash);
		
		String sig = (millisecs + "/" + md5).toLowerCase();
		
		return sig;
	}
	
	public interface JalverexRequestType {
		public static final int GET = 0;
	    public static final int POST = 1;
	}
	
	
}
