/*
 * Shows gift animations on top of the activity's window. GIF gifts are queued and shown as popups
 * one every 500 ms at random positions. HTML gifts, which come from zips, load in WebViews one at
 * a time through a second queue. Both queues are driven by messages to a single handler. On
 * construction it fetches the free gift's resource and sound, takes the decor view as the
 * container, and starts a list task whose result downloads every commodity's resource and sound.
 * Sounds load into one shared SoundPool, and their ids are kept by uid so later gifts can play
 * them. destory releases the pool on a background thread.
 */
package com.calsavex.mystyle.ktvbox.widget.Commodity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.mystyle.bean.Effective;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.EffectiveController;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.task.GetVirtualCommodityListTask;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class CommodityControllerShow implements OnTaskCompleteListener<String> {

	private static final String TAG = "CommodityControllerShow";
	/**
	 * Pops and shows one queued GIF gift, then re-posts itself 500 ms later while the queue has
	 * entries.
	 */
	private static final int SHOW_GIFT = 0x02;
	/**
	 * The message obj is a Runnable that builds a WebView gift; it is queued in html_queue and run
	 * only when it reaches the head.
	 */
	private static final int SHOW_HTML = 0x04;
	/**
	 * The obj is the view to remove; a nonzero arg1 marks a WebView gift, whose WebView is
	 * destroyed and whose html_queue entry is advanced.
	 */
	private static final int DISMISS_GIF_GIFT = 100;

	private Activity mainActivity = null;
	private ViewGroup rl_composition = null;

	/**
	 * One entry per popup: a gift with num 3 becomes three entries, shown 500 ms apart.
	 */
	private final BlockingQueue<SendingGift> gift_sending_queue = new LinkedBlockingDeque<SendingGift>();
	/**
	 * The head is the HTML gift currently on screen; it stays queued until its dismiss message
	 * removes it, so a size of 1 right after an add means nothing else was playing.
	 */
	private final BlockingQueue<Runnable> html_queue = new LinkedBlockingDeque<Runnable>();
	/**
	 * Up to 16 streams can play at once, all on the music stream.
	 */
	private final SoundPool soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 1);
	/**
	 * Maps uid to SoundPool id; synchronized because loader threads write it while the handler
	 * thread reads it, and destory iterates it under its lock.
	 */
	private final Map<String, Integer> soundList = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final MyHandler handler = new MyHandler(this);
	/**
	 * Used by showKissGif, and as the GIF source when a queued gift carries no file of its own.
	 */
	public CommodityEntity freeEntity;


	/**
	 * Holds the controller only weakly, so pending delayed dismiss messages (up to 20 s) do not
	 * keep it alive; messages that arrive after it is collected are dropped.
	 */
	private static final class MyHandler extends Handler {

		private WeakReference<CommodityControllerShow> weakReference;

		public MyHandler(CommodityControllerShow controller) {
			weakReference = new WeakReference<CommodityControllerShow>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			if (weakReference != null) {
				CommodityControllerShow controller = weakReference.get();
				if (controller != null) {
					controller.handleMessage(msg);
				}
			}
		}
	}

	public CommodityControllerShow(Activity mainActivity) {
		super();
		this.mainActivity = mainActivity;
		freeEntity = Constants.getFreeCommodityEntity();

		// Resource and sound downloads start before the views exist; sound ids land in soundList
		// when each load finishes.
		if (freeEntity != null) {
			FileDownLoadManager.download(FileUtils.getMediaUrl(freeEntity.imageAndResource));
			downloadSound(freeEntity.uid, freeEntity.soundsResource);
		}

		initView();
		// The first list request passes true to needOnlyLast; later requests from showHtml pass
		// false.
		startTask(true);
	}

	/**
	 * 初始化显示逻辑
	 */
	public void initView() {
		// Gift views are added as extra children of the window's decor view, not of the activity's
		// content layout.
		rl_composition = (ViewGroup) mainActivity.getWindow().getDecorView();
	}

	/**
	 * 播出礼物
	 */
	public void showHtml(final CommodityEntity entity, final String nick_name) {
		if (entity == null) {
			return;
		}
		// Below 50, each unit becomes its own GIF popup; at 50 or more a single group animation is
		// shown instead.
		int giftCount = entity.num;

		String name = entity.imageAndResource;
		String fileName = null;
		if (name == null) {
			// When there is no resource, nothing is shown and the commodity list is requested
			// again.
			startTask(false);
			return;
		} else {
			// Example: "a/b/12_rose.zip" trims to "12_rose.zip", then "rose.zip", then fileName
			// "rose"; "a/b/rose.gif" gives "rose.gif". A zip name without "_" or "." leaves
			// fileName null.
			if (name.indexOf("/") != -1) {
				if (name.indexOf(".zip") == -1) {
					fileName = name.substring(name.lastIndexOf("/") + 1, name.length());
				} else {
					name = name.substring(name.lastIndexOf("/") + 1, name.length());
					if (name.indexOf("_") != -1) {
						name = name.substring(name.indexOf("_") + 1, name.length());
						if (name.indexOf(".") != -1) {
							fileName = name.substring(0, name.indexOf("."));
						}
					}
				}
			} else {
				fileName = name;
			}
		}


		// Zip resources are unpacked by DownLoadFile under html5Path/html, so this looks in
		// html/<fileName>. If that directory is absent, nothing is shown.
		if (name.indexOf(".zip") != -1) {
			String baseUrl = Constants.getHtml5Path() + "/html" + "/" + fileName;
			File htmlDir = new File(baseUrl);
			if (htmlDir.exists()) {
				for (File htmlFile : htmlDir.listFiles()) {
					// Only the first file whose name contains "html" is posted, and the method
					// then returns.
					if (htmlFile.getName().indexOf("html") != -1) {
						final String html = htmlFile.getPath();

						// Only the builder is posted here; the handler queues it and runs it when
						// no other HTML gift is showing.
						Message message = handler.obtainMessage(SHOW_HTML, new Runnable() {
							@Override
							public void run() {
								@SuppressLint("InflateParams")
								final View view = View.inflate(mainActivity, R.layout.gift_webview_with_name, null);
								WebView myWebView = (WebView) view.findViewById(R.id.webView);
								setWebView(myWebView);
								myWebView.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageStarted(WebView webView, String url, Bitmap favicon) {
										Log.i("nero", "onPageStarted");
									}

									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										// Every navigation is kept inside this WebView.
										view.loadUrl(url);
										return true;
									}

									@Override
									public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
										// Pages with certificate errors are not loaded.
										handler.cancel();
										Log.i("nero", "onReceivedSslError:" + error);
									}

									@Override
									public void onPageFinished(WebView webView, String url) {
										Log.i("nero", "onPageFinished");
										FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
										param.gravity = Gravity.CENTER_HORIZONTAL;
										param.bottomMargin = DipUtil.getIntDip(200);
										// The view is attached only once the page has finished, so
										// an empty WebView is never shown. A 20 s dismiss with
										// arg1 1 then frees the WebView and starts the next HTML
										// gift.
										rl_composition.addView(view, param);
										handler.sendMessageDelayed(handler.obtainMessage(DISMISS_GIF_GIFT, 1, 0, view), 20000);

										// If the sound has not loaded yet, a download starts, so
										// it can play for later gifts.
										Integer soundId = soundList.get(entity.uid);
										if (soundId != null) {
											soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
										} else {
											downloadSound(entity.uid, entity.soundsResource);
										}
									}

									@Override
									public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
										Log.i("nero", "onReceivedError");
									}
								});
								myWebView.loadUrl("file://" + html);

								final TextView textView = (TextView) view.findViewById(android.R.id.text1);
								textView.setText(nick_name);
							}
						});
						message.sendToTarget();
						return;
					}
				}
			}
		} else {
			// 发普通礼物Gif
			if (giftCount < 50) {
				// The GIF must already be downloaded into html5Path; otherwise this gift is
				// skipped without any message.
				File gitFile = new File(Constants.getHtml5Path(), fileName);
				if (gitFile.exists()) {
					showNormalGif(entity, giftCount, gitFile, nick_name);
				}
			} else {
				//发群Gif
				File sourceFile = new File(Constants.getHtml5Path(), fileName);
				// The thumbnail URL is mapped to its local cache file; showGroupGift uses that
				// file if it exists.
				String imgaeMin = FileUtils.getMediaUrl(entity.imageMin);
				String fileName_imgeMin = FileUtil.urlToFilename(imgaeMin);
				File imageMinFile = new File(fileName_imgeMin);
				showGroupGift(sourceFile, nick_name, imageMinFile, giftCount);
			}

		}
	}

	/**
	 * 显示亲吻动画
	 */
	public void showKissGif(String nick_name) {
		if (gift_sending_queue != null) {
			// A SendingGift without a file makes SHOW_GIFT fall back to freeEntity's resource or
			// to the bundled kiss animation.
			gift_sending_queue.add(new SendingGift(freeEntity, nick_name));
			// A new chain starts only if none is pending, so two chains never pop the same queue
			// at twice the rate.
			if (!handler.hasMessages(SHOW_GIFT) && gift_sending_queue.size() > 0) {
				handler.obtainMessage(SHOW_GIFT).sendToTarget();
			}
		}
	}

	/**
	 * 显示礼物Gif
	 */
	private void showNormalGif(CommodityEntity entity, int giftCount, File fileName, String nick_name) {
		if (gift_sending_queue != null) {
			int actC = 0;
			// A giftCount of 0 or less adds nothing, and no popup appears.
			while (actC < giftCount) {
				gift_sending_queue.add(new SendingGift(entity, nick_name, fileName));
				actC++;
			}
			if (!handler.hasMessages(SHOW_GIFT) && gift_sending_queue.size() > 0) {
				handler.obtainMessage(SHOW_GIFT).sendToTarget();
			}
		}
	}

	/**
	 * 显示道具动画
	 */
	public void showPropGift(String effectiveUid) {
		// Builds a one-unit entity from the enabled effective, so a zip resource shows as HTML and
		// any other resource shows as a single GIF labelled with the effective's name.
		Effective effective = EffectiveController.getInstance().getEnabledEffectives().get(effectiveUid);
		if (effective != null) {
			CommodityEntity entity = new CommodityEntity();
			entity.uid = effectiveUid;
			entity.imageAndResource = effective.getResource();
			entity.num = 1;
			showHtml(entity, effective.getName());
		}
	}

	/**
	 * 显示道具声音
	 */
	public void playPropSound(String uid) {
		// Plays the sound if it is loaded; otherwise it starts a download, so only later calls
		// make a sound.
		Integer soundId = soundList.get(uid);
		if (soundId != null) {
			soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
		} else {
			Effective effective = EffectiveController.getInstance().getEnabledEffectives().get(uid);
			if (effective != null) {
				downloadSound(uid, effective.getSounds());
			}
		}
	}

	/**
	 * 显示群礼物
	 */
	private void showGroupGift(final File sourceFile, final String nick_name, final File imageMin, final int giftCount) {
		// Runs on a worker thread because it decodes a bitmap and writes files; only the WebView
		// work goes back to the handler.
		new Thread() {
			@Override
			public void run() {
				if (Constants.getHtml5Path() == null) {
					return;
				}

				String path = Constants.getHtml5Path();
				// Each gift count has its own template directory: 99 gifts use
				// html/temp99/index.html with its images/gift.png.
				File mDestImgPath = new File(path + File.separator + "html/temp" + giftCount, "/images/gift.png");

				if (!sourceFile.exists()) {
					return;
				}

				// With no cached thumbnail, the full image is decoded, its pure white and pure
				// black pixels are made transparent (KitKat and later), and it is written as PNG;
				// otherwise the thumbnail is copied as is.
				if (!imageMin.exists()) {
					FileInputStream is = null;
					FileOutputStream os = null;
					try {
						is = new FileInputStream(sourceFile);
						Bitmap bmp = BitmapFactory.decodeStream(is);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							bmp = eraseBG(eraseBG(bmp, Color.WHITE), Color.BLACK);
						}
						os = new FileOutputStream(mDestImgPath);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (os != null) {
								os.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (is != null) {
								is.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					FileUtil.copyFile(imageMin, mDestImgPath);
				}
				final String html = path + File.separator + "html/temp" + giftCount + "/index.html";
				// Posted through SHOW_HTML, so it waits in html_queue behind any HTML gift already
				// showing.
				handler.sendMessage(handler.obtainMessage(SHOW_HTML, new Runnable() {
					@Override
					public void run() {
						@SuppressLint("InflateParams")
						final View view = View.inflate(mainActivity, R.layout.gift_webview_with_name, null);
						WebView myWebView = (WebView) view.findViewById(R.id.webView);
						LayoutParams layoutParam = myWebView.getLayoutParams();
						// The group animation spans the full screen width.
						layoutParam.width = DipUtil.getScreenWidth();
						setWebView(myWebView);

						myWebView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageStarted(WebView webView, String url, Bitmap favicon) {
								Log.i("nero", "onPageStarted");
							}

							@Override
							public void onPageFinished(WebView webView, String url) {
								Log.i("nero", "onPageFinished");

								FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								param.gravity = Gravity.CENTER_HORIZONTAL;
								param.bottomMargin = DipUtil.getIntDip(200);
								rl_composition.addView(view, param);
								// Group animations are dismissed after 15 s, compared with 20 s
								// for single HTML gifts.
								handler.sendMessageDelayed(handler.obtainMessage(DISMISS_GIF_GIFT, 1, 0, view), 15000);
							}

							@Override
							public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
								Log.i("nero", "onReceivedError");
							}
						});
						myWebView.loadUrl("file://" + html);

						if (nick_name != null) {
							TextView textView = (TextView) view.findViewById(android.R.id.text1);
							textView.setText(nick_name);
						}
					}
				}));
			}
		}.start();
	}

	/**
	 * 处理图片背景
	 */
	private static Bitmap eraseBG(Bitmap bmp, int checkColor) {

		int imgHeight = bmp.getHeight();
		int imgWidth = bmp.getWidth();
		int startX = 0;
		// Works on a mutable ARGB_8888 copy, because a decoded bitmap is usually immutable and may
		// have no alpha channel.
		Bitmap mBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap.setHasAlpha(true);

		int[] pix = new int[imgWidth * imgHeight];
		bmp.getPixels(pix, 0, imgWidth, startX, 0, imgWidth, imgHeight);

		int size = pix.length;
		for (int i = 0; i < size; i++) {
			// Only exact matches are cleared: with Color.WHITE, 0xFFFFFFFF becomes transparent but
			// 0xFFFEFEFE is kept.
			if (pix[i] == checkColor) {
				pix[i] = Color.TRANSPARENT;
			}
		}
		mBitmap.setPixels(pix, 0, imgWidth, startX, 0, imgWidth, imgHeight);
		return mBitmap;
	}

	private void handleMessage(Message msg) {
		// Messages that arrive after the activity starts finishing are ignored, so no views are
		// added to a closing window.
		if (mainActivity == null || mainActivity.isFinishing()) {
			return;
		}
		switch (msg.what) {
			case SHOW_GIFT://GIFT
				if (!gift_sending_queue.isEmpty()) {
					SendingGift sendingGift = gift_sending_queue.poll();
					final View view = View.inflate(mainActivity, R.layout.gift_with_name, null);
					GifDrawable gifDrawable = null;
					if (sendingGift.fileName != null) {
						try {
							gifDrawable = new GifDrawable(sendingGift.fileName);
						} catch (Exception e) {
							e.printStackTrace();
							// If the GIF file cannot be decoded, this gift is dropped and no
							// follow-up SHOW_GIFT is posted; the remaining entries wait for the
							// next show call to restart the chain.
							break;
						}
					} else if (!TextUtils.isEmpty(freeEntity.imageAndResource)) {
						File file = new File(FileUtil.urlToFilename(FileUtils.getMediaUrl(freeEntity.imageAndResource)));
						Log.i("nero", file + ":" + file.exists());
						try {
							gifDrawable = new GifDrawable(FileUtil.urlToFilename(FileUtils.getMediaUrl(freeEntity.imageAndResource)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							gifDrawable = new GifDrawable(mainActivity.getResources(), R.drawable.kiss_anima);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					GifImageView gifView = (GifImageView) view.findViewById(R.id.imageView);
					gifView.setImageDrawable(gifDrawable);
					gifView.setScaleType(ScaleType.CENTER_CROP);
					String name = sendingGift.name;
					if (name != null && !name.isEmpty()) {
						TextView textView = (TextView) view.findViewById(android.R.id.text1);
						TextPaint tp = textView.getPaint();
						// A stroke of width 5 with FILL_AND_STROKE thickens the name text so it
						// stands out over the animation.
						tp.setStrokeWidth(5);
						tp.setStyle(Style.FILL_AND_STROKE);
						textView.setText(name);
					}

					int width = (int) mainActivity.getResources().getDimension(R.dimen.gift_show_width_heigth);
					gifView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
					// Measuring with 0,0 (UNSPECIFIED) gives the view's natural size before it is
					// laid out, which the random placement needs.
					view.measure(0, 0);
					final Random random = new Random();
					// x falls in [50, screenW - w). For example, screen 1080 with view 300 gives
					// maxLeft 730 and x from 50 to 779. y stays in the top three quarters: height
					// 1920 with view 400 gives a bound of 1090, so y runs from 50 to 1139. Both
					// bounds must be positive or nextInt throws.
					int maxLeft = DipUtil.getScreenWidth() - view.getMeasuredWidth() - 50;
					int x = random.nextInt(maxLeft) + 50;
					int y = random.nextInt((DipUtil.getScreenHeight() - view.getMeasuredHeight()) * 3 / 4 - 50) + 50;

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rl_composition.addView(view, params);
					view.setX(x);
					view.setY(y);

					Message message1 = new Message();
					message1.what = DISMISS_GIF_GIFT;
					message1.obj = view;
					// arg1 stays 0, so after 8 s this popup is only removed and html_queue is not
					// touched.
					handler.sendMessageDelayed(message1, 8000);

					Message message = handler.obtainMessage(SHOW_GIFT);
					handler.sendMessageDelayed(message, 500);

					Integer soundId = soundList.get(sendingGift.entity.uid);
					if (soundId != null) {
						soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 1);
					} else {
						downloadSound(sendingGift.entity.uid, sendingGift.entity.soundsResource);
					}

				}
				break;
			case DISMISS_GIF_GIFT:
				// Both GIF and HTML views are removed here. When an HTML view is dismissed and
				// html_queue is not empty, its head is dropped and the new head, if any, is run.
				View view = (View) msg.obj;
				rl_composition.removeView(view);
				if (msg.arg1 != 0) {
					((WebView) view.findViewById(R.id.webView)).destroy();
				}
				if (msg.arg1 == 0 || html_queue.isEmpty()) {
					return;
				}
				html_queue.remove();
				if (!html_queue.isEmpty()) {
					Runnable runnable = html_queue.peek();
					runnable.run();
				}
				break;
			case SHOW_HTML:
				Runnable runnable = (Runnable) msg.obj;
				if (runnable != null) {
					html_queue.add(runnable);
					// A size of 1 means the queue was empty, so the gift runs at once; otherwise
					// it runs when the current one is dismissed.
					if (html_queue.size() == 1) {
						runnable.run();
					}
				}
				break;
		}
	}


	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView(WebView webView) {
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Opens the page at 200% scale with a transparent background and no scrollbars.
		webView.setInitialScale(200);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setBackgroundColor(0x00000000);
		webView.getBackground().setAlpha(0);
		webView.onResume();
		webView.resumeTimers();
		// Software rendering is used so the transparent background shows through over the
		// activity.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private void startTask(boolean isFirstGift) {
		GetVirtualCommodityListTask getVirtualCommodityListTask = new GetVirtualCommodityListTask(mainActivity);
		getVirtualCommodityListTask.addListenerWithOutPost(this);
		getVirtualCommodityListTask.needOnlyLast = isFirstGift;
		getVirtualCommodityListTask.start();
	}

	@Override
	public void onTaskComplete(String result) {
		// Results of 10 characters or fewer are treated as holding no list; parse errors are only
		// logged.
		if (result.length() > 10) {
			try {
				setGiftList(new JSONObject(result));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskLoadMoreComplete(String result) {

	}

	@Override
	public void onTaskFailed(String reason, int status) {

	}

	@Override
	public void onTaskCancel() {

	}

	/**
	 * One GIF popup: the entity supplies the sound uid, name is the caption, and a null fileName
	 * selects the free or kiss animation.
	 */
	private static final class SendingGift {
		public CommodityEntity entity;
		public String name;
		public File fileName;

		public SendingGift(CommodityEntity entity, String name) {
			super();
			this.entity = entity;
			this.name = name;
		}

		public SendingGift(CommodityEntity entity, String name, File fileName) {
			super();
			this.entity = entity;
			this.name = name;
			this.fileName = fileName;
		}

	}

	// 设置主要信息
	private void setGiftList(JSONObject json_items) throws Throwable {


		// The "commoditys" value is parsed as a JSON array string; each entry's resource is
		// downloaded into html5Path, where zips are unpacked, and its sound is loaded.
		String commoditys = json_items.optString("commoditys");
		JSONArray commoditys_array = new JSONArray(commoditys);
		if (commoditys_array == null || commoditys_array.length() <= 0)
			return;

		int size = commoditys_array.length();
		for (int i = 0; i < size; i++) {
			JSONObject items = commoditys_array.getJSONObject(i);
			CommodityEntity commodityEntity = new CommodityEntity(items);
			DownLoadFile.downloadFile(new File(Constants.getHtml5Path()), FileUtils.getMediaUrl(commodityEntity.imageAndResource));
			downloadSound(commodityEntity.uid, commodityEntity.soundsResource);

		}
	}

	public void initEffectivesSound(Effective effective) {
		downloadSound(effective.getUid(), effective.getSounds());
	}

	private void downloadSound(final String uid, String sound) {
		// Empty sound paths are skipped.
		if (!StringUtil.isEmpty(sound)) {
			String url = FileUtils.getMediaUrl(sound);
			FileDownLoadManager.download(url, new FileDownLoadManager.DownloadObserver() {
				@Override
				public void onDownloadFinish(final String url, final File file) {
					new Thread() {
						@Override
						public void run() {
							int soundId;
							try {
								// Loading runs off the download callback on its own thread; the id
								// is stored only once load returns, and a later load for the same
								// uid replaces the earlier entry.
								soundId = soundPool.load(file.getPath(), 1);
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}

							soundList.put(uid, soundId);
						}
					}.start();
				}
			});
		}
	}

	public void destory() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Iterating a synchronizedMap requires holding its lock; release is called
					// only after every id has been stopped and unloaded.
					synchronized (soundList) {
						for (Integer soundId : soundList.values()) {
							soundPool.stop(soundId);
							soundPool.unload(soundId);
						}
					}
					soundPool.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
