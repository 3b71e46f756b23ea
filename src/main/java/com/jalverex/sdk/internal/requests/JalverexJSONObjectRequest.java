/*
 * Uses the same header and signature scheme as the array request, but for a JSON-object request
 * that moves GET content out of the body. For GET the JSON argument is kept in params and no body
 * is sent. getHeaders lets a vvcu string in params replace the configured x-vvc-u value.
 */
package com.jalverex.sdk.internal.requests;

import android.annotation.SuppressLint;
import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request class, elaborates an auth signature and a User-agent request header
 */
@SuppressLint("DefaultLocale")
public class JalverexJSONObjectRequest extends JsonObjectRequest {

    /**
     * Holds GET content, or whatever a subclass stores here; getHeaders reads it only for the vvcu
     * override.
     */
    public JSONObject params; 

	/**
	 * Creates a new JSON request
	 * 
	 * @param method Request method
	 * @param url Request URL
	 * @param jsonRequest Request content
	 * @param listener Callback on success
	 * @param errorListener Callback on error
	 */
	public JalverexJSONObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// GET sends a null body, so the JSON would otherwise be lost; it is kept in params below
		// instead.
		super(method, url, (method == JalverexRequestType.GET) ? null : jsonRequest, listener, errorListener);

		if (method == JalverexRequestType.GET) {
			params = jsonRequest;
		}

		setShouldCache(false);
		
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
		for (i = 0; i < ua.size(); i++) {
			val = ua.get(i);
			uaString.append(val);
			if (i+1 != ua.size()) {
				uaString.append('/');
			}
		}
		
		headers.put("User-Agent", uaString.toString());
		
		String vvcu = JalverexConfigurationManager.manager().getVVCU();

		// A vvcu string in params overrides the configured value; if params is null or lacks the
		// key, the configured value stays.
		if (params != null) {
			String ovverrideVVCU = JalverexUtils.getJSONString(params, "vvcu");
			if (ovverrideVVCU != null) {
				vvcu = ovverrideVVCU;
			}

		}
		headers.put("x-vvc-u", vvcu);
		headers.put("x-vvc-t", JalverexConfigurationManager.manager().getVVCT());
		
		headers.put("x-vvc-sig",getSignature());
		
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
		
		// The time is captured once so the signature prefix and the hashed input carry the same
		// millisecond value.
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
