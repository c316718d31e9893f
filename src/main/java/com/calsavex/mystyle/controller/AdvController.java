/*
 * Drives a single auto-scrolling carousel in the main activity. init binds the pager and adapter
 * and prefetches online images; start fills the adapter with fixed local images or with images
 * fetched from the server and begins scrolling; stop hides it. All state lives in one shared
 * instance, so init must run before start, stop or isRunning. It must also run again after
 * destory, which nulls the pager those methods dereference. A caller-supplied listener is told
 * when scrolling reaches the last page.
 */
package com.calsavex.mystyle.controller;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calsavex.mystyle.adapter.AdvAdapter;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.controller.model.AdvEntity;
import com.calsavex.mystyle.controller.model.AdvType;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.ktvbox.task.GetCarouselPicsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.widget.AutoFlingViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播广告 调度中心
 */
public class AdvController {

	public interface OnFinishedListener {
		void OnFinished();
	}

	private AutoFlingViewPager vpAdv;
	private AdvAdapter adptrAdv;
	private AdvType advType;
	private List<ImageView> advImgs;
	private MainActivity mainActivity;
	private OnFinishedListener finishedListener;

	private static AdvController ourInstance = new AdvController();

	public static AdvController getInstance() {
		return ourInstance;
	}

	private AdvController() {

	}

	public AdvType getAdvType() {
		return advType;
	}

	public void init(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		vpAdv = (AutoFlingViewPager) mainActivity.findViewById(R.id.vp_adv);
		vpAdv.setFlingDuration(5000);
		vpAdv.setDuration(2000);
		vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled fires repeatedly during a scroll, so the listener can be called
				// several times while the last page is showing.
				if (adptrAdv != null && position == adptrAdv.getCount() - 1) {
					if (finishedListener != null) {
						finishedListener.OnFinished();
					}
				}
			}
			@Override
			public void onPageSelected(int position) {

			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The adapter is kept across init calls, so an existing one is reused rather than
		// replaced.
		if (adptrAdv == null) {
			adptrAdv = new AdvAdapter();
			vpAdv.setAdapter(adptrAdv);
		}
		preOnlineAdvs();
	}

	/**
	 * Warms the image cache: each carousel URL is downloaded with no callback, so nothing is shown
	 * here, and failures and cancels are ignored.
	 */
	private void preOnlineAdvs() {
		GetCarouselPicsTask getCarouselPicsTask = new GetCarouselPicsTask(mainActivity, null, new OnTaskCompleteListener<BaseBoxModel<AdvEntity>>() {
			@Override
			public void onTaskComplete(BaseBoxModel<AdvEntity> advEntityBaseBoxModel) {
				List<String> onlineAdvUrls = advEntityBaseBoxModel.getItems().getPicUrl();
				for (String s : onlineAdvUrls) {
					AsyncImageManager.downLoadAsync(s, null);
				}
			}

			@Override
			public void onTaskLoadMoreComplete(BaseBoxModel<AdvEntity> advEntityBaseBoxModel) {

			}

			@Override
			public void onTaskFailed(String s, int i) {

			}

			@Override
			public void onTaskCancel() {

			}
		});
		getCarouselPicsTask.start();
	}


	public void start(AdvType advType, boolean repeat, OnFinishedListener listener) {
		// A start while the carousel is already scrolling is ignored entirely, including the new
		// listener, repeat flag and type.
		if (!vpAdv.isFling()) {
			finishedListener = listener;
			adptrAdv.setRepeat(repeat);
			if (advImgs == null) {
				advImgs = new ArrayList<>();
			}
			// Clearing here lets startAdv4KtvUsage assume its three images land at indexes 0 to 2.
			advImgs.clear();
			this.advType = advType;
			// Types other than the two handled here still record advType but show nothing.
			switch (advType) {
			case KTV_USAGE:
				startAdv4KtvUsage();
				break;
			case FREE_BACKGROUND:
				startAdv4FreeBackground();
				break;
			}
		}
	}

	/**
	 * 动态加载线上图片
	 */
	private void startAdv4FreeBackground() {
		vpAdv.setBackground(null);
		GetCarouselPicsTask getCarouselPicsTask = new GetCarouselPicsTask(mainActivity, null, new OnTaskCompleteListener<BaseBoxModel<AdvEntity>>() {
			@Override
			public void onTaskComplete(BaseBoxModel<AdvEntity> advEntityBaseBoxModel) {
				// The fetch completes asynchronously; if destory ran meanwhile, the list is null
				// and the result is dropped.
				if (advImgs == null) {
					return;
				}
				List<String> onlineAdvUrls = advEntityBaseBoxModel.getItems().getPicUrl();
				for (String onlineAdvUrl : onlineAdvUrls) {
					ImageView imageView = new ImageView(mainActivity);
					// The tag carries the image URL for the adapter; a response with no URLs still
					// makes the pager visible and starts an empty carousel.
					imageView.setTag(onlineAdvUrl);
					advImgs.add(imageView);
				}
				if (advImgs != null) {
					adptrAdv.setAdvUrls(advImgs);
					vpAdv.setVisibility(View.VISIBLE);
					vpAdv.startAutoFling();
				}
			}

			@Override
			public void onTaskLoadMoreComplete(BaseBoxModel<AdvEntity> advEntityBaseBoxModel) {

			}

			@Override
			public void onTaskFailed(String s, int i) {

			}

			@Override
			public void onTaskCancel() {

			}
		});
		getCarouselPicsTask.start();
	}

	/**
	 * 设置自由时刻背景
	 */
	private void startAdv4KtvUsage() {
		// Uses a fixed background plus three local overlay images, so this type needs no network.
		vpAdv.setBackgroundResource(R.drawable.bg_free_time);
		// 标签为本地 drawable 资源 id
		advImgs.add(new ImageView(mainActivity));
		advImgs.get(0).setTag(String.valueOf(R.drawable.bg_free_time_text1));
		advImgs.add(new ImageView(mainActivity));
		advImgs.get(1).setTag(String.valueOf(R.drawable.bg_free_time_text2));
		advImgs.add(new ImageView(mainActivity));
		advImgs.get(2).setTag(String.valueOf(R.drawable.bg_free_time_text3));
		if (advImgs != null) {
			adptrAdv.setAdvUrls(advImgs);
			vpAdv.setVisibility(View.VISIBLE);
			vpAdv.startAutoFling();
		}
	}

	public void stop() {
		// Only acts while scrolling; when scrolling has already stopped, advType is kept.
		if (vpAdv.isFling()) {
			vpAdv.setVisibility(View.GONE);
			vpAdv.stopAutoFling();
			advType = null;
		}
	}

	public boolean isRunning() {
		return vpAdv.isFling();
	}

	public void destory() {
		advImgs = null;
		vpAdv = null;
		adptrAdv = null;
		finishedListener = null;
		advType = null;
	}

}
