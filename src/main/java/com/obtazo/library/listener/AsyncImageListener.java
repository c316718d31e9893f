/*
 * Callback pair reporting that an image load has begun and has finished.
 */
package com.obtazo.library.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface AsyncImageListener {

	void onLoadBegin();

	/**
	 * 图片下载完成监听接口
	 */
	void onLoadFinish(ImageView imageView, Bitmap bitmap);
}
