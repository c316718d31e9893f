package com.calsavex.mystyle.abs;

import android.os.Bundle;

import com.calsavex.mystyle.application.ActivityMgr;
import com.obtazo.library.abs.AbsActivity;

/**
 * Base of every screen of the app: registers with ActivityMgr and tells the screen when it is
 * shown through onFinishAnimation.
 */
public abstract class FenteriaActivity extends AbsActivity {
	private boolean isFirstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Puts ActivityMgr in place as the registry AbsActivity registers with.
		ActivityMgr.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDecorView().post(new Runnable() {
			@Override
			public void run() {
				boolean first = isFirstTime;
				isFirstTime = false;
				onFinishAnimation(first);
			}
		});
	}

	/**
	 * Called once the screen is shown: with true the first time, with false on each return to it.
	 */
	public void onFinishAnimation(boolean isFirstTime) {
	}
}
