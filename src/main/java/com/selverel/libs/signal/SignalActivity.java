package com.selverel.libs.signal;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity that sends its activity results and its pause/resume calls as signals
 * through its SignalManager: "onActivityResult" with (requestCode, resultCode, data), "onPause"
 * and "onResume" with no parameters.
 */
public class SignalActivity extends FragmentActivity {

	private final SignalManager mSignals = new SignalManager();

	public SignalManager getSignals() {
		return mSignals;
	}

	/**
	 * Locks the activity to portrait orientation.
	 */
	public void forcePortrait() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSignals.signal(this, "onActivityResult", requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSignals.signal(this, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSignals.signal(this, "onPause");
	}
}
