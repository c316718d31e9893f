/*
 * Runs a manual update check through the Umeng update agent, allowing mobile data and suppressing
 * the automatic dialog. The result listener shows the update dialog or a toast, and the download
 * listener drives a progress dialog and installs the file on success. Both listeners are
 * registered before forceUpdate starts the check, so its callbacks reach them.
 */
package com.calsavex.mystyle.application;

import android.app.ProgressDialog;
import android.content.Context;

import com.obtazo.library.util.ToastUtil;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public final class AppUpdateController {
	
	public static void checkUpdate(final Context context){
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override	    
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {	
				switch (updateStatus) {	
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(context, updateInfo);
					break;	
				case 1: // has no update
					ToastUtil.showOkToast("已是最新版本");
					break;	
				case 2: // none wifi
					ToastUtil.showErrorToast("没有wifi连接， 只在wifi下更新");
					break;	
				case 3: // time out
					ToastUtil.showErrorToast("超时");
					break;	
				}
			}
		});
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {

			private ProgressDialog dialog;

			@Override	
			public void OnDownloadUpdate(int progress) {	
				// The dialog is created in OnDownloadStart, so this depends on the start callback
				// arriving before any progress callback.
				dialog.setProgress(progress);
			}

			@Override	
			public void OnDownloadStart() {		
				dialog = new ProgressDialog(context);
				dialog.setTitle("下载中");	
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
				dialog.setMax(100);
				dialog.setProgress(0);
				dialog.show();
			}
			
			@Override	
			public void OnDownloadEnd(int result,String file) {	
				dialog.dismiss();
				// Only result 1 installs the downloaded file; any other result just closes the
				// dialog.
				switch (result) {
				case 1: // download successfully
					UmengUpdateAgent.startInstall(context, new File(file));
					break;
				}
			}
		});
		UmengUpdateAgent.forceUpdate(context);
	}
	
}
