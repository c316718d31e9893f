/*
 * Builds custom toasts from the library's toast layout, an icon plus a message; the convenience
 * methods fix the duration to short and pick the type, and the inflating, filling and showing all
 * happen inside a Runnable handed to MainHandlerUtil.post.
 */
package com.obtazo.library.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsApplication;

/**
 * Toasts with an ok or error icon; may be called from any thread.
 */
public final class ToastUtil {
	public static final int TYPE_OK = 0;
	public static final int TYPE_ERROR = 1;

	private ToastUtil() {
	}

	public static void showErrorToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT, TYPE_ERROR);
	}

	public static void showOkToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT, TYPE_OK);
	}

	/**
	 * duration goes straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT or
	 * LENGTH_LONG; any type other than TYPE_ERROR, not only TYPE_OK, gets the success icon.
	 */
	public static void showToast(final String msg, final int duration, final int type) {
		MainHandlerUtil.post(new Runnable() {
			@Override
			public void run() {
				AbsApplication app = AbsApplication.getInstance();
				// Inflated with the application context and no parent, because the toast owns this
				// view rather than any activity's layout.
				View view = View.inflate(app, R.layout.toast, null);
				((ImageView) view.findViewById(R.id.toast_image)).setImageResource(type == TYPE_ERROR ? R.drawable.icon_fail : R.drawable.icon_success);
				((TextView) view.findViewById(R.id.toast_text)).setText(msg);
				Toast toast = new Toast(app);
				toast.setView(view);
				toast.setDuration(duration);
				toast.show();
			}
		});
	}
}
