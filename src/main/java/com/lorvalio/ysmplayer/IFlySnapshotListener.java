package com.lorvalio.ysmplayer;

import android.graphics.YuvImage;

/**
 * Receives one snapshot as a YUV image plus its rotation mode.
 */
public interface IFlySnapshotListener
{
	/**
	 * 获取快照图片.
	 * 
	 * @param image YUV 图片数据.
	 * @param rotation 旋转模式
	 */
	void onImageArrived(YuvImage image, int rotation);
}
