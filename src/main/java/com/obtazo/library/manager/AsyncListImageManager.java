/*
 * Gates list-item image loads. lock makes new worker tasks wait, and unlock releases them with an
 * inclusive range of positions still worth loading. Tasks whose position falls outside the range
 * load nothing. The load steps themselves are delegated to AsyncImageManager's prepare, loadCache,
 * loadFromSdcard and loadImage.
 */
package com.obtazo.library.manager;

import android.widget.ImageView;

import com.obtazo.library.listener.AsyncImageListener;

public final class AsyncListImageManager {
	
	/**
	 * Read inside the synchronized wait loop on worker threads and written by lock and unlock.
	 */
	private volatile boolean mAllowImageLoad = true;

	/** 表示，当下表小于该范围时候，不加载 */
	private int mStartLoadLimit = -1;

	/** 表示，当下表大于范围时候，不加载 */
	private int mStopLoadLimit = -1;

	/**
	 * Tasks that are already past the wait loop keep running.
	 */
	public void lock() {
		mAllowImageLoad = false;
	}

	/**
	 * The limits are written before notifyAll, so woken tasks check their position against the new
	 * range. For example, unlock(3, 10) lets positions 3 through 10 load and skips position 11.
	 */
	public void unlock(final int startLoadLimit, final int stopLoadLimit) {

		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;

		synchronized (AsyncListImageManager.this) {
			mAllowImageLoad = true;
			AsyncListImageManager.this.notifyAll();
		}
	}

	public void prepareLoadImageThread(final int position, final String url, final ImageView imageView,
									   final int defaultImage, final AsyncImageListener listener) {
		prepareLoadImageThread(position, url, imageView.getWidth(), imageView.getHeight(), imageView
				, defaultImage, false, listener);
	}

	public void prepareLoadImageThread(final int position, final String url, final int width, final int height,
									   final ImageView imageView, final int defaultImage,
									   final boolean isNew, final AsyncImageListener listener) {

		// When no size is known, this delegates to AsyncImageManager.downloadAsync, which waits
		// for layout. That path bypasses both the lock and the position range.
		if (width == 0 && height == 0 && imageView.getWidth() == 0) {
			AsyncImageManager.downloadAsync(imageView, url, defaultImage, listener);
			return;
		}

		// isNew loads directly and also bypasses the lock and the range.
		if(isNew) {
			AsyncImageManager.downloadAsync(imageView, url, width, height, defaultImage, listener);

			return;
		}else{
			// prepare returning false means the load already ended: a cache hit, a blank url or
			// the same image already shown.
			if(!AsyncImageManager.prepare(imageView, url, width, height, defaultImage, listener)){
				return;
			}
		}

		// 从cache文件夹中取图片，取到了就直接返回图片
		ThreadPoolManager.imageExecute(new Runnable() {
			@Override
			public void run() {

				// 开关
				synchronized (AsyncListImageManager.this) {
					// The while loop re-checks the flag after each wake. An interrupt is printed
					// and the task waits again.
					while (!mAllowImageLoad) {
						try {
							AsyncListImageManager.this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// 表示当视图快速往上或往下滚动时，有部分视图已经滚出屏幕，则不应该继续去加载图片资源
				if(position <= mStopLoadLimit && position >= mStartLoadLimit) {
					// The order is cache, then storage, then the loader. Each step runs only when
					// the previous one missed.
					if(!AsyncImageManager.loadCache(url, width, height, imageView, listener)){
						if(!AsyncImageManager.loadFromSdcard(url, width, height, imageView, listener)){
							AsyncImageManager.loadImage(url, width, height, imageView, listener);
						}
					}
				}
			}
		});
	}
}
