/*
 * Game activity for the tests that forwards every lifecycle callback, its saved state and each
 * activity result to AldaTiaFB's static methods, always after the super call.
 */
package com.aldatia.niceplayfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Example of a game's activity: it forwards its lifecycle and results to AldaTiaFB, as AldaTiaFB
 * asks, and calls the jobs.
 */
public class ExampleGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AldaTiaFB.onCreate(savedInstanceState, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AldaTiaFB.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AldaTiaFB.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AldaTiaFB.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AldaTiaFB.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login and friend-picker results that the tests hand back arrive here and reach
		// AldaTiaFB, together with this activity, only through this call.
		AldaTiaFB.onActivityResult(this, requestCode, resultCode, data);
	}
}
