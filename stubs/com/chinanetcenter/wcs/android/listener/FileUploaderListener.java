// Stand-in for the ChinaNetCenter (Wangsu) cloud-storage SDK's upload listener.
package com.chinanetcenter.wcs.android.listener;

import com.chinanetcenter.wcs.android.entity.OperationMessage;

import org.json.JSONObject;

public interface FileUploaderListener {

	void onSuccess(int status, JSONObject responseJson);

	void onProgress(int uploadedBytes, int totalBytes);

	void onFailure(OperationMessage message);
}
