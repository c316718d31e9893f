/*
 * Loads bitmaps into ImageViews by trying CacheImageManager.getImageFromCache, then
 * CacheImageManager.getImageFromExternalStorage, then ImageLoaderManager.getImage. prepare runs on
 * the caller's thread: it tags the view with the requested url and an unfinished flag, fires
 * onLoadBegin, tries the cache and shows the default image. The storage and loader steps then run
 * in a Runnable given to ThreadPoolManager.imageExecute. Each hit goes through finishLoad, which
 * runs doFinishLoad on the main looper. doFinishLoad accepts a bitmap only while the view's url
 * tag still matches and the flag is unfinished, so late results for a view that has moved on to
 * another url are dropped.
 */
package com.obtazo.library.manager;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.util.MainHandlerUtil;

public final class AsyncImageManager {

	/**
	 * Overloads up to the five-argument form fill in defaults: 0 for the default image (none), a
	 * null listener and needZoom true.
	 */
	public static void downloadAsync(ImageView imageView, String url) {
		downloadAsync(imageView, url, 0, (AsyncImageListener) null, true);
	}

	public static void downloadAsync(ImageView imageView, String url,
			boolean needZoom) {
		downloadAsync(imageView, url, 0, (AsyncImageListener) null, needZoom);
	}

	public static void downloadAsync(ImageView imageView, String url,
			int defaultImage) {
		downloadAsync(imageView, url, defaultImage, (AsyncImageListener) null,
				true);
	}

	public static void downloadAsync(ImageView imageView, String url,
			int defaultImage, boolean needZoom) {
		downloadAsync(imageView, url, defaultImage, (AsyncImageListener) null,
				needZoom);
	}

	public static void downloadAsync(ImageView imageView, String url,
			AsyncImageListener listener) {
		downloadAsync(imageView, url, 0, listener, true);
	}

	public static void downloadAsync(ImageView imageView, String url,
			AsyncImageListener listener, boolean needZoom) {
		downloadAsync(imageView, url, 0, listener, needZoom);
	}

	public static void downloadAsync(ImageView imageView, String url,
			int defaultImage, AsyncImageListener listener) {
		downloadAsync(imageView, url, defaultImage, listener, true);
	}

	public static void downloadAsync(final ImageView imageView, final String url,
			final int defaultImage, final AsyncImageListener listener,
			final boolean needZoom) {
		if (imageView == null) {
			return;
		}

		// A view that has not been laid out reports width 0. Its load is deferred until a pre-draw
		// pass sees a real width. Returning false cancels only the frame in which the load starts,
		// and earlier frames draw normally.
		if (imageView.getWidth() == 0 && needZoom) {
			// 等待布局完成、拿到宽度后再加载
			imageView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							boolean reRender = true;
							if (imageView.getWidth() > 0) {
								imageView.getViewTreeObserver()
										.removeOnPreDrawListener(this);
								download(imageView, url, defaultImage,
										listener, needZoom);
								reRender = false;
							}
							return reRender;
						}
					});

			return;
		}

		// With needZoom false the width does not matter, because download passes 0 for both sizes.
		download(imageView, url, defaultImage, listener, needZoom);
	}

	/**
	 * These overloads take an explicit target size instead of the view's measured size.
	 */
	public static void downloadAsync(final ImageView imageView, final String url,
			final int width, final int height) {

		downloadAsync(imageView, url, width, height, 0, (AsyncImageListener)null);
	}

	public static void downloadAsync(final ImageView imageView, final String url,
			final int width, final int height, final int defaultImage) {

		downloadAsync(imageView, url, width, height, defaultImage, (AsyncImageListener)null);
	}

	public static void downloadAsync(final ImageView imageView, final String url,
			final int width, final int height, final AsyncImageListener listener) {

		downloadAsync(imageView, url, width, height, 0, listener);
	}

	public static final void downloadAsync(final ImageView imageView, final String url,
			final int width, final int height, final int defaultImage, final AsyncImageListener listener) {

		// prepare returns false when there is nothing left to load: the same url is already shown,
		// the url is blank, or the cache hit.
		if(!prepare(imageView, url, width, height, defaultImage, listener)){
			return;
		}

		ThreadPoolManager.imageExecute(new Runnable() {
			@Override
			public void run() {
				// Storage is tried before the loader. A storage hit ends the task, and a loader
				// miss leaves the default image in place.
				if (!loadFromSdcard(url, width, height, imageView, listener)) {
					loadImage(url, width, height, imageView, listener);
				}
			}
		});
	}

	/**
	 * form sd card showImage
	 */
	public static void loadFromSdcard(final ImageView imageView, final String url) {
		// Storage is read on the calling thread. Unlike the four-argument form, this version sets
		// a null result too, which clears the image.
		if(imageView.getWidth() == 0){
			imageView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						boolean reRender = true;
						if(imageView.getWidth() > 0){
							imageView.getViewTreeObserver().removeOnPreDrawListener(this);
							imageView.setImageBitmap(loadFromSdcard(url, imageView.getWidth(), imageView.getHeight()));
							reRender = false;
						}

						return reRender;
					}
				}
			);
		}else{
			imageView.setImageBitmap(loadFromSdcard(url, imageView.getWidth(), imageView.getHeight()));
		}
	}

	/**
	 * form sd card
	 */
	public static Bitmap loadFromSdcard(final String url) {
		// Passes 0 for both width and height.
		return CacheImageManager.getImageFromExternalStorage(url, 0, 0);
	}

	/**
	 * form sd card
	 */
	public static Bitmap loadFromSdcard(final String url, final int width, final int height) {
		return CacheImageManager.getImageFromExternalStorage(url, width, height);
	}
	/**
	 * form sd card showImage
	 */
	public static void loadFromSdcard(final ImageView imageView, final String url,
									  final int width, final int height) {

		// A null result leaves the view's current image untouched.
		Bitmap b =  CacheImageManager.getImageFromExternalStorage(url, width, height);

		if(b != null){
			imageView.setImageBitmap(b);
		}
	}

	/**
	 * Returns true on a storage hit so callers can skip the loader. The hit is shown with a fade.
	 */
	public static boolean loadFromSdcard(final String url,
										 final int width, final int height, final ImageView imageView,
			final AsyncImageListener listener) {
		Bitmap b =  CacheImageManager.getImageFromExternalStorage(url, width, height);

		if(b != null){
			finishLoad(url, imageView, listener, b, true);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A cache hit is shown with needAnimation false, so without a listener the bitmap is set
	 * directly with no fade.
	 */
	public static boolean loadCache(final String url, final int width, final int height,
									final ImageView imageView, final AsyncImageListener listener) {
		Bitmap b =  CacheImageManager.getImageFromCache(url, width, height);

		if(b != null){
			finishLoad(url, imageView, listener, b, false);
			return true;
		}else{
			return false;
		}
	}

	private static void download(final ImageView imageView, final String url,
								 final int defaultImage, final AsyncImageListener listener, boolean needZoom) {

		int width = 0;
		int height = 0;

		// For example, a 300×200 view with needZoom true requests 300×200. With needZoom false it
		// requests 0×0.
		if(needZoom){
			width = imageView.getWidth();
			height = imageView.getHeight();
		}
		downloadAsync(imageView, url, width, height, defaultImage, listener);
	}

	/**
	 * A positive resource id is shown. If setImageResource throws, or the id is 0 or less, the
	 * image is cleared instead.
	 */
	protected static void setDefaultImage(final ImageView imageView,
			final int defaultImgage) {
		if (defaultImgage > 0) {
			try {
				imageView.setImageResource(defaultImgage);
			} catch (Throwable ignored) {
				imageView.setImageDrawable(null);
			}
		} else {
			imageView.setImageDrawable(null);
		}
	}

	public static void loadImage(final String url, final int width, final int height,
								 final ImageView imageView, final AsyncImageListener listener) {
		// Only a non-null bitmap is delivered. On a miss the listener gets no onLoadFinish and the
		// default image stays.
		Bitmap bitmap = ImageLoaderManager.getImage(url, width, height);

		if(bitmap != null){
			finishLoad(url, imageView, listener, bitmap, true);
		}

	}

	/**
	 * Synchronous lookup with no view involved. Returns null when neither the cache nor storage
	 * holds the url.
	 */
	public static Bitmap loadImageFromCacheOrSdcard(final String url, final int width, final int height) {

		Bitmap bitmap = CacheImageManager.getImageFromCache(url, width, height);

		if (bitmap == null) {
			bitmap = CacheImageManager.getImageFromExternalStorage(url, width, height);
		}

		return bitmap;
	}

	public static void downLoadAsync(final String url, final AsyncImageListener listener){
		downLoadAsync(url, 0, 0, listener);
	}

	/**
	 * 异步下载图片
	 *
	 * @param url
	 *            图片下载路径全名(xxx.png)
	 * @param listener
	 *            下载监听接口
	 */
	public static void downLoadAsync(final String url, final int width,
									 final int height, final AsyncImageListener listener) {
		// The listener's onLoadFinish is called from inside the Runnable passed to
		// ThreadPoolManager.imageExecute, not posted through MainHandlerUtil. It receives a null
		// ImageView and can receive a null bitmap when all three sources miss.
		ThreadPoolManager.imageExecute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = CacheImageManager.getImageFromCache(url, width, height);

				if (bitmap == null) {
					bitmap = CacheImageManager.getImageFromExternalStorage(url, width, height);
					if (bitmap == null) {
						bitmap = ImageLoaderManager.getImage(url, width, height);
					}
				}

				if (listener != null) {
					listener.onLoadFinish(null, bitmap);
				}
			}
		});
	}

	protected static boolean prepare(final ImageView imageView, final String url,
			int width, int height, final int defaultImage, final AsyncImageListener listener){

		/** 判断tag（图片id） */
		Object tag = imageView.getTag(R.id.image_download_tag_id);

		// The view already shows a drawable for this url. The reload is skipped unless a default
		// image is given and the finished flag is false, because then the drawable is the
		// placeholder. For example, with a default image set, finish=false gives !(true && true) =
		// false, so loading continues. With finish=true it gives !(true && false) = true, so
		// prepare returns false.
		if (tag != null && tag.equals(url) && (imageView.getDrawable() != null) && (imageView.getDrawable() != null)) {
			// 图片原来的id和目前图片的id一致，并且getdrawable存在，就不给图片加载
			if (!(defaultImage > 0 && !((boolean) imageView.getTag(R.id.image_download_tag_finish)))) {
				return false;
			}
		}

		// 把图片的id存在tag中
		imageView.setTag(R.id.image_download_tag_finish, false);
		// Together with the flag cleared just above, this claims the view for this url. Any
		// earlier request's result now fails the tag check in doFinishLoad.
		imageView.setTag(R.id.image_download_tag_id, url);

		if(listener != null){
			listener.onLoadBegin();
		}

		// A null or blank url still has its tags set and onLoadBegin fired, but it never gets
		// onLoadFinish. Only the default image is shown.
		if(url == null || url.trim().isEmpty()){
			setDefaultImage(imageView, defaultImage);
			return false;
		}

		/** 尝试从cache中获取 */
		if (loadCache(url, width, height, imageView, listener)) {
			return false;
		}

		// The default image stays visible while the worker tries storage and the loader.
		setDefaultImage(imageView, defaultImage);

		return true;
	}

	private static void finishLoad(final String url,
			final ImageView imageView, final AsyncImageListener listener,
			final Bitmap bitmap, final boolean needAnimation) {

		// View changes must happen on the main looper. Calls already on it run at once, and calls
		// from workers are posted through MainHandlerUtil.
		if(Looper.myLooper() == Looper.getMainLooper()){
			doFinishLoad(url, imageView, listener, bitmap, needAnimation);
		}else{
			MainHandlerUtil.post(new Runnable() {
				@Override
				public void run() {
					doFinishLoad(url, imageView, listener, bitmap, needAnimation);
				}
			});
		}
	}

	private static void doFinishLoad(final String url, final ImageView imageView,
									 final AsyncImageListener listener, final Bitmap bitmap, final boolean needAnimation) {
		// The tag is read on the main thread, so it reflects the latest request made for this
		// view.
		final Object _tag = imageView.getTag(R.id.image_download_tag_id);

		// 图片显示
		if (!((boolean)imageView.getTag(R.id.image_download_tag_finish))) {
			if (_tag != null) {
				if (_tag.equals(url)) {
					imageView.setTag(R.id.image_download_tag_finish, true);

					// When a listener is given it takes over display entirely, and this code
					// neither sets the bitmap nor changes visibility.
					if(listener != null){
						listener.onLoadFinish(imageView, bitmap);
					}else{
						if(imageView.getVisibility() != View.VISIBLE){
							imageView.setVisibility(View.VISIBLE);
						}

						// The fade runs only when needAnimation is true and alpha is exactly 1. A
						// view already mid-fade has the bitmap set directly.
						if (needAnimation && imageView.getAlpha() == 1f) {

							final ViewPropertyAnimator v = imageView.animate();

							// An empty view gets the bitmap at alpha 0 and fades in over 400 ms. A
							// view with content fades out over 200 ms, swaps the bitmap, then
							// fades in over 200 ms.
							if(imageView.getDrawable() == null && imageView.getBackground() == null){
								imageView.setImageBitmap(bitmap);

								imageView.setAlpha(0f);
								v.alpha(1f);
								// animate() returns the same animator for a view, so this clears a
								// listener left over from an earlier cross-fade.
								v.setListener(null);
								v.setDuration(400);
							}else{
								v.alpha(0f);
								v.setDuration(200);
								v.setListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										// The tag is checked again because another request can
										// claim the view during the 200 ms fade-out. In that case
										// the bitmap is not swapped, but the fade-in still
										// restores alpha 1.
										Object _tag = imageView.getTag(R.id.image_download_tag_id);

										if(_tag != null && _tag.equals(url)){
											imageView.setImageBitmap(bitmap);
										}

										ViewPropertyAnimator v = imageView.animate();

										v.alpha(1f);
										v.setDuration(200);
										v.setListener(null);
										v.start();

									}

									@Override
									public void onAnimationCancel(Animator animation) {
									}

									@Override
									public void onAnimationRepeat(Animator animation) {
									}
								});

							}
							v.start();

						}else{
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}
}
