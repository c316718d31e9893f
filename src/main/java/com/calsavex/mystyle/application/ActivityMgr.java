/*
 * Keeps one shared registry of live activities, keyed by class name, on top of the base activity
 * manager. When an activity registers while the registry is empty and it is not the loading
 * screen, the loading screen is launched first. finishActivitiesToMain closes every tracked
 * activity except MainActivity and leaves only that one in the registry.
 */
package com.calsavex.mystyle.application;

import android.content.Intent;
import android.util.Log;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.ktvbox.LoadingActivity;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.interfaces.ActivityInterface;

/**
 * 维护打开的Activity
 *
 */

public final class ActivityMgr extends AbsActivityManager{

	private ActivityMgr(){
		
	}
	
	public static ActivityMgr getInstance(){
		// The instance field belongs to the base manager, so it is replaced when it holds some
		// other subclass; otherwise the cast below would fail.
		if (instance == null || !(instance instanceof ActivityMgr)) {
			instance = new ActivityMgr();
		}
		return (ActivityMgr) instance;
	}
	
	@Override
	public void onCreate(final ActivityInterface activity) {
		if (mActivities.isEmpty() && !(activity instanceof LoadingActivity)) {
			// Posting to the decor view defers the launch until the current activity's creation
			// has finished.
			activity.getDecorView().post(new Runnable() {
				@Override
				public void run() {
					// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
					MApplication.getInstance().startActivity(new Intent(MApplication.getInstance(), LoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
		}
		// Keyed by class name, so a second instance of the same class replaces the earlier entry
		// and becomes the newest.
		mActivities.remove(activity.getClass().getName());
		mActivities.put(activity.getClass().getName(), activity);
	}

	public MainActivity finishActivitiesToMain(){
		MainActivity mainActivity = null;
		for(ActivityInterface activity : mActivities.values()){
			if(activity instanceof MainActivity){
				mainActivity = (MainActivity) activity;
			}else{
				Log.i("nero","finish:"+activity.getClass().getSimpleName());
				activity.setHasFinishAnimation(true);
				activity.finish();
			}
		}
		// The map is cleared after the loop and then refilled, so it ends holding only
		// MainActivity, or nothing if none was tracked, in which case null is returned.
		mActivities.clear();
		if(mainActivity != null){
			mActivities.put(mainActivity.getClass().getName(), mainActivity);
		}
		return mainActivity;
	}
	@Override
	public FenteriaActivity getCurrentActivity() {
		return (FenteriaActivity) super.getCurrentActivity();
	}

	public FenteriaActivity getAcitivity(Class<? extends FenteriaActivity> clz) {
		return (FenteriaActivity) super.getAcitivity(clz.getName());
	}
}
