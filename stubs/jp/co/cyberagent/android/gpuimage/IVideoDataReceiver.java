// Stand-in for a modified GPUImage 1.x (GL filter library; the published one lacks these members), used by
// com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder, which the app never enables:
// the receiver of the filtered frames read back from GL.
package jp.co.cyberagent.android.gpuimage;

import java.nio.ByteBuffer;

public interface IVideoDataReceiver {

	void onReadPixelData(ByteBuffer rgba, int width, int height, long timestamp);

	void onReadYuvData(byte[] i420, int width, int height);

	boolean canReceiveData();
}
