// Stand-in for a modified GPUImage 1.x (GL filter library; the published one lacks these members), used by
// com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder, which the app never enables:
// there is no GL here, so it keeps its settings and renders nothing (no frames reach the receiver).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class GPUImage {

	private GPUImageFilter filter = new GPUImageFilter();
	private GLSurfaceView surfaceView;
	private IVideoDataReceiver videoDataReceiver;
	private int targetWidth;
	private int targetHeight;

	public GPUImage(Context context) {
	}

	public void setGLSurfaceView(GLSurfaceView view) {
		surfaceView = view;
	}

	public void setVideoDataReceiver(IVideoDataReceiver receiver) {
		videoDataReceiver = receiver;
	}

	public GPUImageFilter getFilter() {
		return filter;
	}

	public void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	public void setTargetImageSize(int width, int height) {
		targetWidth = width;
		targetHeight = height;
	}

	public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
	}

	public void deleteImage() {
	}
}
