/*
 * A full-screen image viewer that takes its picture from intent extras as a File, a drawable
 * resource id or a string path/URL, shows it in a zoomable view, and offers a long-press menu to
 * save the image to the album or decode a QR code from it. A local source is tried first through
 * setBigImage; otherwise the small image is shown at once while the big one downloads, and the
 * finished bitmap replaces it. The image_big field records the image's source once it is on
 * screen, and both the long-press check and the menu actions read it. Subclasses can override
 * getMediaUrl, getDefaultResource and onGetQRCode.
 */
package com.obtazo.library.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.QRCodeUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.TouchImageView;

import java.io.File;

public class ImageActivity extends AbsActivity {
	/**
	 * Extra holding the main image: a File, an Integer resource id or a String path or URL.
	 */
	public static final String KEY_IMAGE_BIG = "image_big";
	public static final String KEY_IMAGE = "image";
	public static final String NEED_MENU = "need_menu";

	private TouchImageView big;
	/**
	 * Source of the image now on screen (File, Integer or String URL), or null until one has
	 * loaded; the long-press menu stays disabled while it is null.
	 */
	private Object image_big;
	private boolean needMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFullScreen(true);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);

		// The menu is enabled unless the caller passes false.
		needMenu = getIntent().getBooleanExtra(NEED_MENU, true);

		big = new TouchImageView(this);
		big.setBackgroundColor(Color.BLACK);

		Object bigUrl = getIntent().getExtras().get(KEY_IMAGE_BIG);
		if (bigUrl != null) {
			if (setBigImage(bigUrl))
				return;
		}

		// If neither extra resolves to a local image, the code falls through to the download path
		// below.
		String smallUrl = getIntent().getStringExtra(KEY_IMAGE);
		if (smallUrl != null) {
			if (setBigImage(smallUrl))
				return;
		}

		// When the big extra is missing, empty or not a String (for example a File that did not
		// exist), the small URL is downloaded as the big image instead.
		if (!(bigUrl instanceof String) || StringUtil.isEmpty((String) bigUrl))
			bigUrl = smallUrl;

		final int size = DipUtil.getIntDip(30);
		final ProgressBar progressBar = new ProgressBar(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
		layoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(layoutParams);
		ViewGroup viewGroup = getDecorView();
		if (viewGroup != null)
			viewGroup.addView(progressBar);

		final ImageView small;
		// With a small URL, the small image is shown first as a preview; without one, the zoomable
		// view is shown empty until its download finishes.
		if (smallUrl != null && smallUrl instanceof String && !StringUtil.isEmpty(smallUrl)) {
			small = new ImageView(this);
			small.setBackgroundColor(Color.BLACK);
			setContentView(small);
			AsyncImageManager.downloadAsync(small, getMediaUrl(smallUrl));
		} else {
			small = null;
			setContentView(big);
		}

		if (bigUrl != null && bigUrl instanceof String && !StringUtil.isEmpty((String) bigUrl)) {
			final String url = getMediaUrl((String) bigUrl);
			AsyncImageManager.downloadAsync(big, url, getDefaultResource(), new AsyncImageListener() {
				@Override
				public void onLoadBegin() {
				}

				@Override
				public void onLoadFinish(ImageView img, Bitmap bitmap) {
					// Skipped when the activity is already closing, so a late download does not
					// replace the content of a finishing screen.
					if (!isFinishing()) {
						if (small != null) {
							small.setImageDrawable(null);
							setContentView(img);
						}
						img.setImageBitmap(bitmap);

						ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
						if (viewGroup != null)
							viewGroup.removeView(progressBar);

						// Set only after a successful download, which is what enables the
						// long-press menu for remote images.
						image_big = url;
					}
				}
			}, false);
		}
	}

	/**
	 * Returns true when the source was shown from the device without a download. A String is
	 * resolved only when external storage is present: first as the cached file for that URL, then
	 * as a plain file path; for "a.jpg", a missing cache file and an existing a.jpg stores that
	 * File in image_big.
	 */
	private boolean setBigImage(Object bigUrl) {
		if (bigUrl instanceof File) {
			AsyncImageManager.loadFromSdcard(big, ((File) bigUrl).getPath(), 0, 0);
			setContentView(big);
			image_big = bigUrl;
			return true;
		} else if (bigUrl instanceof Integer) {
			big.setImageResource((Integer) bigUrl);
			setContentView(big);
			image_big = bigUrl;
			return true;
		} else if (bigUrl instanceof String && AbsApplication.hasSdCard()) {
			String url = getMediaUrl((String) bigUrl);
			if (!StringUtil.isEmpty(url)) {
				File file = new File(FileUtil.urlToFilename(url));
				if (!file.exists())
					file = new File(url);
				if (file.exists()) {
					AsyncImageManager.loadFromSdcard(big, file.getPath(), 0, 0);
					setContentView(big);
					image_big = file;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {
		dialog.add(1, 0, "保存到相册");
		dialog.add(1, 1, "识别二维码");
	}

	@Override
	public void onMemuDialogItemSelected(View v, CharSequence text, int groupId, final int itemId, int position) {
		// The field is copied into a final local so the worker thread uses the source as it was
		// when the item was chosen.
		final Object image_big = this.image_big;
		switch (itemId) {
			case 0:
				new Thread() {
					public void run() {
						if (image_big instanceof File) {
							File file = (File) image_big;
							if (file.exists())
								FileUtil.saveImageToSystemAlbum(file);
						} else if (image_big instanceof Integer) {
							Drawable drawable = getResources().getDrawable((Integer) image_big);
							if (drawable != null && drawable instanceof BitmapDrawable) {
								Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
								FileUtil.saveImageToSystemAlbum(bitmap, image_big + ".jpg");
							}
						} else {
							// Any remaining value is treated as a URL whose download is expected
							// in the cache; if that file is absent, nothing is saved.
							File file = new File(FileUtil.urlToFilename((String) image_big));
							if (file.exists())
								FileUtil.saveImageToSystemAlbum(file);
						}
					};
				}.start();
				break;
			case 1:
				new Thread() {
					public void run() {
						if (image_big instanceof File) {
							File file = (File) image_big;
							if (file.exists())
								scanningImage(file);
						} else if (image_big instanceof Integer) {
							Drawable drawable = getResources().getDrawable((Integer) image_big);
							if (drawable != null && drawable instanceof BitmapDrawable) {
								Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
								String result = QRCodeUtil.scanningImage(bitmap);
								if (result == null) {
									ToastUtil.showErrorToast("识别二维码失败");
								}
								onGetQRCode(result);
							}
						} else {
							File file = new File(FileUtil.urlToFilename((String) image_big));
							if (file.exists())
								scanningImage(file);
						}
					};
				}.start();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the worker thread; a failed decode shows an error toast and still passes null to
	 * onGetQRCode.
	 */
	private void scanningImage(File file) {
		String result = QRCodeUtil.scanningImage(file.getPath());
		if (result == null) {
			ToastUtil.showErrorToast("识别二维码失败");
		}
		onGetQRCode(result);
	}

	/**
	 * Called off the main thread with the decoded text, or with null when decoding failed.
	 */
	protected void onGetQRCode(String result) {

	}

	/**
	 * Maps a source string to the path or URL actually loaded; the default returns it unchanged.
	 */
	protected String getMediaUrl(String smallUrl) {
		return smallUrl;
	}

	/**
	 * Resource passed to downloadAsync for the big image; the default is 0.
	 */
	protected int getDefaultResource() {
		return 0;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// A single tap anywhere closes the viewer.
		finish();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (needMenu && image_big != null)
			showMenuDialog(big);
	}

	@Override
	public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}
}
