/*
 * Base activity that forwards each lifecycle callback to the matching static Jalverex hook, always
 * after the superclass call, so a subclass reports create, start, resume, pause, stop and destroy
 * without extra code.
 */
package com.jalverex.sdk;

import android.app.Activity;
import android.os.Bundle;

public class JalverexActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Jalverex.onActivityCreate(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Jalverex.onActivityDestroy(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Jalverex.onActivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Jalverex.onActivityResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Jalverex.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Jalverex.onActivityStop(this);
	}

}
