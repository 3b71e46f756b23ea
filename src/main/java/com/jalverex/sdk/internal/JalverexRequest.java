/*
 * Sends JSON requests through Volley with SDK-specific headers attached to each one. The
 * constructor turns off caching and retries, and getHeaders builds a fresh header map on every
 * call: a slash-joined User-Agent, two x-vvc values read from the configuration manager, and a
 * timestamped signature. Because the signature is recomputed on each header build, its timestamp
 * reflects when Volley asks for headers, not when the request object was created.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class JalverexRequest extends JsonObjectRequest {

	public String params;
	
	public interface JalverexRequestType {
		/**
		 * These values match Volley's Request.Method.GET and POST, so they can be passed as the
		 * constructor's method argument.
		 */
		public static final int GET = 0;
		public static final int POST = 1;
	}
	
    public JalverexRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    )
    {
        super(method, url, jsonRequest, listener, errorListener);
        setShouldCache(false);
        // A 30-second timeout with zero retries and no backoff multiplier, so a slow or failed
        // request reaches the error listener after a single attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 0, 0f);
        setRetryPolicy(policy);
    }
	
    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        
        // user agent
    	ArrayList<String> ua = new ArrayList<String>();
    	ua.add(JalverexUtils._getJalverexSDKName());
    	ua.add(JalverexUtils._getJalverexSDKVersion());
    	ua.add(Build.MODEL);
    	ua.add("Android OS");
    	ua.add(Build.VERSION.RELEASE);
    	if (Jalverex.manager().getDeveloperMode())
    		ua.add("dev");
    	// concat strings
    	StringBuilder uaString = new StringBuilder();
    	// A slash follows every element except the last, e.g. five entries give
    	// name/version/model/Android OS/release, and developer mode appends /dev.
    	for (int i = 0; i < ua.size(); i++) {
    		String val = ua.get(i);
    		uaString.append(val);
        	if (i + 1 != ua.size())
        		uaString.append("/");
    	}
    	headers.put("User-Agent", uaString.toString());
        
        // x-vvc params
        headers.put("x-vvc-u", JalverexConfigurationManager.manager().getVVCU());
        headers.put("x-vvc-t", JalverexConfigurationManager.manager().getVVCT());
        // x-vvc-sig to it's own
        headers.put("x-vvc-sig", getSignature());
        
        return headers;
    }
    
    @SuppressLint("DefaultLocale")
    private static String getSignature() {
    	// base string
		String appName = JalverexUtils.applicationBundleName();
		long millisecs = System.currentTimeMillis();
		// Bundle name, service id and timestamp are concatenated with no separator before hashing.
		String hash = appName + JalverexCore.manager().getServiceID() + millisecs;
		// format: <timestamp>/<md5(<bundleId><service id><timestamp>)>
		String md5 = JalverexUtils._md5(hash);
		String sig = String.valueOf(millisecs) + "/" + md5;
		// The timestamp is all digits, so lowercasing can change only letters in the hash part.
		sig = sig.toLowerCase();
		return sig;
    }
}
