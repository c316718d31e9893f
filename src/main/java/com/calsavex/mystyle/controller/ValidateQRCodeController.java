/*
 * Checks a QR code received in a box command against the parent QRCode and reports the outcome
 * through a ProofreadResultTask. On a match, bind also stores the bound group's details in the
 * default SharedPreferences, and it tells the listener whether the bound group changed. scan only
 * checks and reports. A single shared instance is created eagerly and returned by getInstance.
 */
package com.calsavex.mystyle.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.bean.QRCode;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.ktvbox.task.ProofreadResultTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

public class ValidateQRCodeController {
	private static ValidateQRCodeController ourInstance = new ValidateQRCodeController();

	public static ValidateQRCodeController getInstance() {
		return ourInstance;
	}

	private ValidateQRCodeController() {
	}

	/**
	 * 扫描二维码绑定ktv
	 */
	public void bind(final Context context, final BoxCommandBodyForValidQRCode boxCommandBodyForValidQRCode, QRCode parentQRCode,
			final QRCodeScanListener QRCodeScanListener) {
		// An empty request id means nothing is checked, sent or reported, and the listener is
		// never called.
		if (!boxCommandBodyForValidQRCode.getRequestId().equals("")) {
			final boolean isSuccess = boxCommandBodyForValidQRCode.getQRCode().equals(parentQRCode.getStringFromQRCode());
			final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Computed before the writes below because they overwrite last_group_id. It is true
			// only when a group_guid is already stored and the new group id differs from the last
			// one, e.g. stored last_group_id 12 with incoming 15.
			final boolean resetGroup = !sPrefs.getString("group_guid", "").equals("") && !sPrefs.getString("last_group_id", "").equals(boxCommandBodyForValidQRCode.getGroupId());
			if(isSuccess) {
				final SharedPreferences.Editor editor = sPrefs.edit();
				editor.putString("group_id", boxCommandBodyForValidQRCode.getGroupId());
				editor.putString("last_group_id", boxCommandBodyForValidQRCode.getGroupId());
				editor.putString("group_guid", boxCommandBodyForValidQRCode.getGroupGuid());
				editor.putString("group_head", boxCommandBodyForValidQRCode.getGroupHead());
				editor.putString("group_name", boxCommandBodyForValidQRCode.getGroupName());
				editor.putString("groupOwnerId", boxCommandBodyForValidQRCode.getGroupOwnerId());
				editor.putString("store_logo", boxCommandBodyForValidQRCode.getStoreLogo());
				editor.putInt("place_type", boxCommandBodyForValidQRCode.getPlaceType());
				// apply writes the edits to disk asynchronously, while the in-memory values are
				// visible right away.
				editor.apply();
			}
			// The task sends "1" for a match or "2" for a mismatch, together with the request id.
			// The listener hears back only through onTaskComplete, not on failure or cancel.
			new ProofreadResultTask(context, new ProofreadResultTask.ProofreadResult(isSuccess ? "1" : "2", boxCommandBodyForValidQRCode.getRequestId()), new OnTaskCompleteListener<Boolean>() {
				@Override
				public void onTaskLoadMoreComplete(Boolean aBoolean) {

				}

				@Override
				public void onTaskFailed(String s, int i) {

				}

				@Override
				public void onTaskComplete(Boolean aBoolean) {
					if(QRCodeScanListener != null) {
						QRCodeScanListener.onGetScanResult(aBoolean, resetGroup);
					}
				}

				@Override
				public void onTaskCancel() {

				}
			}).start();
		}
	}
	
	/**
	 * 主动查询校验
	 */
	public void scan(final Context context, final BoxCommandBodyForValidQRCode boxCommandBodyForValidQRCode, QRCode parentQRCode,
			final QRCodeScanListener QRCodeScanListener) {
		if (!boxCommandBodyForValidQRCode.getRequestId().equals("")) {
			// Same comparison as bind, but no preferences are written and the listener always gets
			// false for the group reset.
			boolean isSuccess = boxCommandBodyForValidQRCode.getQRCode().equals(parentQRCode.getStringFromQRCode());
			new ProofreadResultTask(context, new ProofreadResultTask.ProofreadResult(isSuccess ? "1" : "2", boxCommandBodyForValidQRCode.getRequestId()), new OnTaskCompleteListener<Boolean>() {
				@Override
				public void onTaskLoadMoreComplete(Boolean aBoolean) {

				}

				@Override
				public void onTaskFailed(String s, int i) {

				}

				@Override
				public void onTaskComplete(Boolean aBoolean) {
					if(QRCodeScanListener != null) {
						QRCodeScanListener.onGetScanResult(aBoolean, false);
					}
				}

				@Override
				public void onTaskCancel() {

				}
			}).start();
		}
	}
}
