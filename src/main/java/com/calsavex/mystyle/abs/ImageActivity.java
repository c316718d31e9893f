/*
 * Full-screen image viewer that opens and closes with the same transition. A File in the
 * "image_big" extra is loaded straight from storage into a zoomable view. A string is first tried
 * as a local file when an SD card is present. Otherwise the "image" preview is downloaded into a
 * plain view with a spinner over the window, and the big image replaces it when its download ends.
 * Either URL stands in for the other when one is missing.
 */
package com.calsavex.mystyle.abs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenteria.lyric.R;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.widget.TouchImageView;

import java.io.File;

public abstract class ImageActivity extends FenteriaActivity {
    public static final String KEY_IMAGE = "image";
    public static final String KEY_IMAGE_BIG = "image_big";
    private TouchImageView big;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
        big = new TouchImageView(this);
        // Opaque black so areas not covered by the image stay black.
        big.setBackgroundColor(0XFF000000);
        Object obj = getIntent().getSerializableExtra(KEY_IMAGE_BIG);
        if (obj != null && (obj instanceof File)) {
            AsyncImageManager.loadFromSdcard(big, ((File) obj).getPath(), 0, 0);
            setContentView(big);
        } else {
            // A non-File extra must be a String or this cast throws.
            String s_big = (String) obj;
            String s = getIntent().getStringExtra(KEY_IMAGE);
            if (AbsApplication.hasSdCard() && s_big != null && s_big.length() > 0) {
                // Tries the cache file name derived from the URL first, then the string as a
                // literal path.
                File f = new File(FileUtil.urlToFilename(s_big));
                if (!f.exists()) {
                    f = new File(s_big);
                }
                if (f.exists()) {
                    AsyncImageManager.loadFromSdcard(big, f.getPath(), 0, 0);
                    setContentView(big);
                    return;
                }
            }
            if (s == null || s.length() == 0) {
                // If only one of the two URLs is given, it fills both; if both are empty, no
                // usable URL remains.
                s = s_big;
            }
            // With no big image, the preview URL is downloaded as the big one too.
            if (s_big == null || s_big.length() == 0) {
                s_big = s;
            }
            final ImageView small = new ImageView(this);
            small.setBackgroundColor(0XFF000000);
            setContentView(small);
            // getMediaUrl is applied to the preview URL only; the big URL is downloaded as given.
            s = getMediaUrl(s);
            AsyncImageManager.downloadAsync(small, s);

            // The 30dp spinner is added to the decor view so it overlays whichever content view is
            // currently set.
            int pro_size = DipUtil.getIntDip(30f);
            final ProgressBar progressBar = new ProgressBar(this);
            final FrameLayout.LayoutParams pro_params = new FrameLayout.LayoutParams(
                    pro_size, pro_size);
            pro_params.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(pro_params);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            if (decorView != null) {
                decorView.addView(progressBar);
            }
            AsyncImageManager.downloadAsync(big, s_big, getDefaultResource(),
                    new AsyncImageListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onLoadFinish(ImageView imageView,
                                Bitmap bitmap) {
                            // Once finishing, the result is ignored. Otherwise the preview's
                            // drawable is cleared, the big view replaces it, and the spinner is
                            // removed.
                            if (!isFinishing()) {
                                small.setImageDrawable(null);
                                ImageActivity.this.setContentView(imageView);
                                imageView.setImageBitmap(bitmap);
                                ViewGroup decorView = (ViewGroup) getWindow()
                                        .getDecorView();
                                if (decorView != null) {
                                    decorView.removeView(progressBar);
                                }
                            }
                        }

                        @Override
                        public void onLoadBegin() {
                        }
                    }, false);
        }
    }

    /**
     * 获取媒体资源的URL
     * 
     * @param s
     *            服务端返回的URL。
     * @return URL
     */
    protected String getMediaUrl(final String s) {
        return s;
    }

    /**
     * 获取默认资源图片
     * 
     * @return
     */
    protected int getDefaultResource() {
        return 0;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Any single tap closes the viewer.
        finish();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Returning false leaves flings unhandled here.
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses the same transition pair as opening.
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
    }
}
