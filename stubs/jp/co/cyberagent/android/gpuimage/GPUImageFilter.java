// Stand-in for a modified GPUImage 1.x (GL filter library; the published one lacks these members), used by
// com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder, which the app never enables:
// a filter, holding the buffers offered for read-back.
package jp.co.cyberagent.android.gpuimage;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GPUImageFilter {

	private final ConcurrentLinkedQueue<ByteBuffer> imageBuffers = new ConcurrentLinkedQueue<ByteBuffer>();

	public void offerImageByteBuffer(ByteBuffer buffer) {
		imageBuffers.offer(buffer);
	}

	/** A held buffer, or null when none is left. */
	public ByteBuffer takeImageByteBuffer() {
		return imageBuffers.poll();
	}
}
