/*
 * Static helpers shared across the SDK: thread dispatch, package and device queries, hashing, view
 * slide animations, resource lookup, AES message encryption, null-tolerant JSON access, bitmap
 * capture and color math. Most helpers read their Context from Jalverex.getContext() or from the
 * configuration manager's shared application, so that context must be set up before they are
 * called, or they return nothing or throw. Work reaches the main thread through
 * dispatch_on_main_thread, and dispatch_async builds on it to start background tasks.
 * encryptMessage and decryptMessage share one key string format, which getIV and getKey parse
 * through hexToData.
 */
package com.jalverex.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalverexUtils{
	
    /**
     * Compares the package of the top activity in the most recent task with this app's package;
     * any other package on top counts as background.
     */
    public static boolean isInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        ComponentName componentInfo = task.get(0).topActivity;
        if (componentInfo.getPackageName().equals(JalverexUtils.applicationBundleName(context)))
        	return false;
        else {
            return true;
        }
    }

    /**
     * Scans every running task and returns true as soon as one has a base activity from this
     * package, comparing names case-insensitively.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                    return true;
        }
        
        return false;
    }
	
	/**
	 * Runs r off the main thread in two hops: it first posts to the main thread, then starts an
	 * AsyncTask from there, since AsyncTask must be executed from the UI thread. If Jalverex has
	 * no context, the first post is dropped and r never runs.
	 */
	public static void dispatch_async(final Runnable r)
	{
		Runnable firstTask = new Runnable()
		{
			@Override
			public void run()
			{
				AsyncTask<Runnable, Void, Void > communicationTask =
					    new AsyncTask<Runnable, Void, Void>() {
					    	@Override
					    	protected Void doInBackground(Runnable... params) {
					    		// Only the first runnable passed to execute is run; extra
					    		// parameters are ignored and an empty call does nothing.
					    		if (params.length > 0) {
					    			Runnable r = params[0];
					    			r.run();
					    		}
					    		return null;
					    	}
	
						};
				communicationTask.execute(r);
			}
		};
		dispatch_on_main_thread(firstTask);
	}
	
	public static void dispatch_async(final Runnable r, JalverexBackgroundQueue queue)
	{
		// A non-null queue takes the runnable; a null queue falls back to the AsyncTask path
		// above.
		if (queue != null) {
			queue.addOperation(r);
		}
		else {
			dispatch_async(r);	
		}
	}
	
	public static boolean isJalverexIntent(Intent intent)
	{
		// True only when the intent has extras holding a non-null value under the key "vvc"; a
		// null intent or missing extras give false.
		if(intent != null && intent.getExtras() != null && intent.getExtras().get("vvc") != null) return true;
		else return false;
	}
	
	/**
	 * To dispatch_async a Runnable to the app main thread.
	 * @param r The Runnable that you want to execute on the main thread.
	 */
	public static void dispatch_on_main_thread(Runnable r)
	{
		Context c = Jalverex.getContext();
		// A new Handler on the main Looper is built for each call; without a context the runnable
		// is discarded without any error.
		if (c != null) {
			Handler h = new Handler(c.getMainLooper());
			h.post(r);
		}
	}
	
	/**
	 * Utility method to know if we're currently on the main thread.
	 * @return True if the current thread is the app main thread.
	 */
	public static boolean isMainThread()
	{
		return _isMainThread(null);
	}

	public static boolean _isMainThread(String logString)
	{
		// Relies on the thread id rather than comparing Loopers; a null current thread counts as
		// not main.
		Thread t = Thread.currentThread();
		if (t != null) {
			// the main thread has id 1
			if (t.getId() == 1) return true;
			else return false;
		}
		return false;	
	}
	
	public static String applicationBundleName() {
		// Takes the application context from the configuration manager rather than from
		// Jalverex.getContext().
		Context ctx = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
		return applicationBundleName(ctx);
	}
	
	public static String applicationBundleName(Context ctx) {
		String packageName = ctx.getPackageName();
		return packageName;
	}
	
	public static String getApplicationLabel () {
		Context ctx = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
		return getApplicationLabel(ctx);
	}

	/**
	 * Looks the label up through PackageManager; returns null when the package lookup fails.
	 */
	public static String getApplicationLabel (Context ctx) {
		String appName = null;
		PackageManager   pm = ctx.getPackageManager();
		String packageName = applicationBundleName (ctx);
		
		try {
		    ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
		    if (info != null) {
		    	appName = pm.getApplicationLabel(info).toString();
		    }
		} catch (PackageManager.NameNotFoundException e) { }
		
		return appName;
	}
	
	/**
	 * Returns the versionCode of this package, or 0 if its package info cannot be found.
	 */
	public static int getApplicationVersion() {
		Context ctx = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
		
		int versionCode = 0;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionCode;
	}

	public static String _getJalverexSDKName()
	{
		return "Jalverex-Android";
	}
	
	public static String _getJalverexSDKVersion()
	{
		return "1.2";
	}
	
	
	/**
	 * Hashes the UTF-8 bytes of s and renders each digest byte as two lowercase hex digits, giving
	 * 32 characters. Any failure, including a null s, is caught and yields null.
	 */
	public static String _md5(String s)
	{
		MessageDigest digest = null;
	    String ret = null;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();

	        StringBuilder hexString = new StringBuilder(2*messageDigest.length);
	        for (byte b:messageDigest) {
	        	// Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "ff"
	        	// instead of a negative value.
	        	hexString.append(String.format("%02x", 0xFF & b));
	        }
	        ret = hexString.toString();
	    } catch (Exception e) {
	    }
		return  ret;
	}
	
	public static int getAndroidVersion() {
	    return Build.VERSION.SDK_INT;
	}

	public static boolean isApiLevelLowerThan(int apiLevel) {
		if(getAndroidVersion() < apiLevel) return true;
		else return false;
	}

	/**
	 * The comparison is inclusive: on API 21, isApiLevelHigherThan(21) is true, which is what lets
	 * isApiLevelAtLeast delegate here.
	 */
	public static boolean isApiLevelHigherThan(int apiLevel) {
		if(getAndroidVersion() >= apiLevel) return true;
		else return false;
	}
	
	public static boolean isApiLevelAtLeast(int apiLevel) {
		return isApiLevelHigherThan(apiLevel);
	}

	/**
	 * Returns the display density factor, e.g. 2.0 on a screen at twice the baseline density.
	 */
	public static float getScale() {
		Context ctx = Jalverex.getContext();
	    final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
	    return dm.density;
	}
	
	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Converts density-independent pixels to pixels with the screen metrics, e.g. 10 dp at density
	 * 2.0 gives 20.0.
	 */
	public static float getDPI(float size_dp) {
		Context ctx = Jalverex.getContext();
	    final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
	    float rValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size_dp, dm);
		return rValue;
	}
	
	/**
	 * Picks a slide direction from position and whether the view is being hidden: 1 shows by
	 * sliding down and hides by sliding up, 2 does the reverse, 4 shows left and hides right, and
	 * any other value shows right and hides left.
	 */
	public static void animate(int position, View v, final Runnable completion, boolean hide) {
		switch(position) {
			case 1:
				if(!hide) {
					JalverexUtils.slideToBottom(v, completion);
				}
				else {
					JalverexUtils.slideToTop(v, completion);
				}
				break;
	
			case 2:
				if(!hide) {
					JalverexUtils.slideToTop(v, completion);
				}
				else {
					JalverexUtils.slideToBottom(v, completion);
				}
				break;
	
			case 4:
				if(!hide) {
					JalverexUtils.slideToLeft(v, completion);
				}
				else {
					JalverexUtils.slideToRight(v, completion);
				}
				break;
	
			default:
				if(!hide) {
					JalverexUtils.slideToRight(v, completion);
				}
				else {
					JalverexUtils.slideToLeft(v, completion);
				}
				break;
		}
	}
	
	/**
	 * Moves the view right by its own current width over 500 ms; a view not yet laid out has width
	 * 0 and does not move, though completion still runs when the animation ends.
	 */
	public static void slideToRight(View v, final Runnable completion) {
		if (v == null) return;

        TranslateAnimation animate = new TranslateAnimation(
                0,               // fromXDelta
                v.getWidth(), // toXDelta
                0,               // fromYDelta
                0);              // toYDelta
        animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (completion != null) {
					completion.run();
				}
			}
		});
        animate.setDuration(500);
        // Keeps the view drawn at its end offset after the animation; only the drawing moves, not
        // the layout position.
        animate.setFillAfter(true);
        v.startAnimation(animate);
	}	
	
	/**
	 * Looks up a drawable in this package by name; getIdentifier returns 0 when there is none.
	 */
	public static int getResourceIDByName (String name) {
		Context c = Jalverex.getContext();
		Resources resources = c.getResources();
		int resourceId = resources.getIdentifier(name,"drawable", c.getPackageName());
		return resourceId;
	}

	public static Resources getResources()
	{
		Context c = Jalverex.getContext();
		Resources resources = c.getResources();
		return resources;
	}
	
	/**
	 * Resolves the language in priority order: the configuration manager's overridden language,
	 * then the device locale string such as "fr_FR", and "en" when both are missing or empty.
	 */
	public static String getCurrentLang()
	{
		String lang = "en";
		Locale l = getResources().getConfiguration().locale;
		String daLang = null;
		if (l != null) {
			daLang = l.toString();
		}
		if (JalverexConfigurationManager.manager().overridenLanguage != null) daLang = JalverexConfigurationManager.manager().overridenLanguage;
		if (daLang != null && daLang.length() != 0) {
			lang = daLang;
		}
		return lang;
	}
	
	/**
	 * An unknown name gives id 0, for which getDrawable throws; the exception is caught and null
	 * is returned.
	 */
	public static Drawable getResourceByName (String name) {
		Context c = Jalverex.getContext();
		Resources resources = c.getResources();
		int resourceId = resources.getIdentifier(name,"drawable", c.getPackageName());
		Drawable d = null;
		try {
			d = resources.getDrawable(resourceId);
		}
		catch (Exception e) {
		}
		
		return d;
	}
	
	/**
	 * Mirror of slideToRight, moving toward negative x by the view's width.
	 */
	public static void slideToLeft(View v, final Runnable completion) {
		if (v == null) return;
		
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                -v.getWidth(), // toXDelta
                0,                 // fromYDelta
                0);                // toYDelta
        animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (completion != null) {
					completion.run();
				}
			}
		});
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
	}	
		
	/**
	 * Vertical counterpart of the horizontal slides: this one moves down by the view's height,
	 * slideToTop moves up by it, both over 500 ms with the same completion handling.
	 */
	public static void slideToBottom(View v, final Runnable completion) {
		if (v == null) return;
		
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                v.getHeight()); // toYDelta
        animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (completion != null) {					
					completion.run();
				}
			}
		});
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
	}	
	
	public static void slideToTop(View v, final Runnable completion) {
		if (v == null) return;
		
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                -v.getHeight()); // toYDelta
        animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (completion != null) {
					completion.run();
				}
			}
		});
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
	}
	
	/**
	 * Prepends 16 random bytes to the UTF-8 message, encrypts with AES in CBC mode using the IV
	 * and key parsed from encryptionKey, and returns Base64 text. A null key or message returns
	 * the message unchanged; a cipher failure returns null.
	 */
	@SuppressLint("TrulyRandom")
	public static String encryptMessage (String message, String encryptionKey) {
		if (encryptionKey == null || message == null) return message;
		String result = null;
		byte[] dataToEncrypt = null;
		byte[] stringByte = null;
		// 16 random lowercase letters are prepended to the message; decryptMessage strips them again
		byte[] junk = new byte[16];
		
		// Each byte is 97 plus nextInt(25), so values run from 97 through 121.
		for (int i=0; i < junk.length; i++) 
			junk[i] = (byte) (97 + new Random().nextInt(25));
		
		// The IV comes from the key string, so every call with the same key uses the same IV.
		IvParameterSpec iv = JalverexUtils.getIV(encryptionKey);
		SecretKeySpec secretKey = JalverexUtils.getKey(encryptionKey);
		
		try {
			stringByte = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {

		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
		try {
			if (junk != null) outputStream.write( junk );
			if (stringByte != null) outputStream.write( stringByte );
		}
		catch (IOException e) {}
		dataToEncrypt = outputStream.toByteArray();

		Cipher cipher = null;
		byte[] resultBytes = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			resultBytes = cipher.doFinal(dataToEncrypt);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {

		} catch (Exception e) { e.printStackTrace(); }
		// NO_WRAP keeps the Base64 output on one line with no trailing newline.
		if (resultBytes != null) result = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
		
		return result;
	}
	
	/**
	 * Reverses encryptMessage: Base64-decodes, decrypts with the same IV and key, then drops the
	 * prefix. A null key or text is returned as is; any cipher failure returns null.
	 */
	public static String decryptMessage (String encryptedText, String encryptionKey) {
		if (encryptionKey == null || encryptedText == null) return encryptedText;
		String result = null;
		Cipher cipher = null;
		IvParameterSpec iv = JalverexUtils.getIV(encryptionKey);
		SecretKeySpec secretKey = JalverexUtils.getKey(encryptionKey);
		byte[] resultBytes = null;
		byte[] b64decoded = null;

		// DEFAULT decoding also accepts the NO_WRAP output produced by encryptMessage.
		b64decoded = Base64.decode(encryptedText.getBytes(), Base64.DEFAULT);
		
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
			resultBytes = cipher.doFinal(b64decoded);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {

		} catch (Exception e) {}

		// A failed decryption leaves resultBytes null, so null is returned before the prefix is
		// cut.
		if (resultBytes == null) return result;
		// skip the 16 junk bytes prepended by encryptMessage
		resultBytes = Arrays.copyOfRange(resultBytes, 16, resultBytes.length);
		result = new String(resultBytes);
		return result;
	}

	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aff" gives 0x0A then 0xFF; the string
	 * needs an even length, either letter case parses, and null gives null.
	 */
	private static byte[] hexToData(String hex) {
		byte[] result = null;
		if (hex != null) {
			ByteBuffer bb = ByteBuffer.allocate(hex.length()/2);
			for (int i = 0; i < hex.length(); i+=2)
			{
			    String hexChar = hex.substring(i, i+2);
			    int value = Integer.parseInt(hexChar, 16);
			    bb.put((byte) value);
			}
			result = bb.array();
		}
		return result;
	}
	
	// the encryption key string holds the hex IV (first 32 chars) followed by the hex AES key
	public static IvParameterSpec getIV(String encrKey) {
		// 32 hex digits yield the 16-byte IV that AES in CBC mode requires; a key string shorter
		// than 32 characters makes substring throw.
		String ivString = encrKey.substring(0, 32);
		return new IvParameterSpec(hexToData(ivString));
	}

	public static SecretKeySpec getKey(String encrKey) {
		// Every character after the IV forms the key: 32, 48 or 64 hex digits give a 16-, 24- or
		// 32-byte AES key.
		String keyString = encrKey.substring(32);
		return new SecretKeySpec(hexToData(keyString), "AES");
	}
	
	/**
	 * The getters return a default instead of throwing: null, false or 0 when the field is missing
	 * or cannot be read as that type.
	 */
	public static String getJSONString(JSONObject json, String field) {
		String result = null;
		try {
			result = json.getString(field);
		} catch (JSONException e) {
		}
		return result;
	}
	
	public static boolean getJSONBoolean(JSONObject json, String field) {
		boolean result = false;
		try {
			result = json.getBoolean(field);
		} catch (JSONException e) {
		}
		return result;
	}
	
	public static int getJSONInt(JSONObject json, String field) {
		int result = 0;
		try {
			result = json.getInt(field);
		} catch (JSONException e) {
		}
		return result;
	}
	
	public static JSONObject getJSONObject(JSONObject json, String field) {
		JSONObject result = null;
		try {
			result = json.getJSONObject(field);
		} catch (JSONException e) {
		}
		return result;
	}
	
	public static Object getObjectFromJSON(JSONObject json, String field) {
		Object result = null;
		try {
			result = json.get(field);
		} catch (JSONException e) {
		}
		return result;
	}

	public static JSONArray getJSONArray (JSONObject json, String field) {
		JSONArray result = null;
		try {
			result = json.getJSONArray(field);
		}
		catch (JSONException e) {}
		return result;
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public static Object getObjectFromJSONArray (JSONArray a, int index) {
		try {
			return a.get(index);
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * The put helpers catch JSONException, which org.json throws for a null field name or, in
	 * putJSONDouble, for NaN or infinite values; in those cases the object is left unchanged.
	 */
	public static void putJSONString(JSONObject json, String field, String value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putJSONBoolean(JSONObject json, String field, boolean value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putJSONInt(JSONObject json, String field, int value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putObjectToJSON(JSONObject json, String field, Object value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putJSONDouble(JSONObject json, String field, double value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putJSONObject(JSONObject json, String field, JSONObject value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putJSONArray(JSONObject json, String field, JSONArray value) {
		try {
			json.put(field, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * accumulate stores the value directly the first time and turns the field into a JSONArray
	 * once it already holds a value, e.g. accumulating 1 then 2 gives [1,2].
	 */
	public static void accumulateInJSON(JSONObject json, String field, Object value) {
		try {
			json.accumulate(field, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Measures with UNSPECIFIED so the view takes its preferred size, lays it out at the origin
	 * and draws it into an ARGB_8888 bitmap of that size. A view that measures 0 by 0 makes
	 * createBitmap throw, and null is returned.
	 */
	public static Bitmap viewToImage (View v) {
		Bitmap b = null;
		if (v != null) {
			try {
				v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.draw(c);
			}
			catch(Exception e) {

			}
		}
		return b;
	}

	/**
	 * Rotates with filtering, and the new bitmap is sized to the rotated bounds, so 100 by 50
	 * turned 90 degrees gives 50 by 100. A null input or any failure yields null.
	 */
	public static Bitmap rotateBitmap (Bitmap b, float degrees) {
		Bitmap rb = null;
		if (b != null ) {
			try {
				Matrix matrix = new Matrix(); matrix.postRotate(degrees);
				rb = Bitmap.createBitmap(b, 0, 0,
						b.getWidth(), b.getHeight(),
						matrix, true);
			}
			catch(Exception e) {

			}
		}
		return rb;
	}

	@SuppressLint("NewApi")
	public static void setBackgroundToView(View v, Drawable dr) {
		if (v != null) {
			// setBackground exists from API 16; older versions go through setBackgroundDrawable,
			// and the NewApi suppression lets both calls compile.
			if (JalverexUtils.getAndroidVersion() >= 16) {
				v.setBackground(dr);
			}
			else {
				v.setBackgroundDrawable(dr);
			}
		}
	}

	
	/**
	 * Delegates to the localization manager; a null token returns null without calling it.
	 */
	public String getLocalizedString (String token) {
		if (token != null) {
			return JalverexLocalizationManager.manager().getLocalizedString(token);
		}
		return null;
	}
	
	/**
	 * Returns -1 for any string Color.parseColor rejects; -1 is also the int value of opaque
	 * white, so "#FFFFFFFF" gives the same result.
	 */
	public static int parseColorString (String colorString) {
		try {
			return Color.parseColor(colorString);
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Halves each color channel and rounds up while keeping alpha, e.g. red 201 becomes
	 * ceil(100.5) = 101.
	 */
	public static int getDarkerColor (int color) {
		float amount = 0.5f;
		int red = (int) Math.ceil(Color.red(color) * amount);
		int green = (int) Math.ceil(Color.green(color) * amount);
		int blue = (int) Math.ceil(Color.blue(color) * amount);
		int alpha = Color.alpha(color);
		return Color.argb(alpha, Math.max(0, red), Math.max(0, green), Math.max(0, blue));
	}
	
	/**
	 * Adds half of 255 to each channel, rounds up and caps at 255, e.g. 100 becomes ceil(227.5) =
	 * 228, while 200 reaches 328 and is capped to 255.
	 */
	public static int getLighterColor (int color) {
		float amount = 0.5f;
		int red = (int) Math.ceil(Color.red(color) + (255 * amount));
		int green = (int) Math.ceil(Color.green(color) + (255 * amount));
		int blue = (int) Math.ceil(Color.blue(color) + (255 * amount));
		int alpha = Color.alpha(color);
		return Color.argb(alpha, Math.min(255, red), Math.min(255, green), Math.min(255, blue));
	}
}
