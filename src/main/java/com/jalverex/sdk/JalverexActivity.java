package com.jalverex.sdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalverex.sdk.internal.JalverexCore;

/**
 * Every activity to be tracted must extend this class
 */
public class JalverexActivity extends AppCompatActivity{
	/**
	 * Each hook runs super first, so the Android lifecycle completes before JalverexCore is
	 * notified. Subclasses need not call the Jalverex.onActivity* hooks themselves.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        JalverexCore.onActivityCreate(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // onDestroy notifies the core after the activity is torn down, so the core must not touch
        // its views.
        JalverexCore.onActivityDestroy(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        JalverexCore.onActivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        JalverexCore.onActivityResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
        JalverexCore.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        JalverexCore.onActivityStop(this);
	}
}
