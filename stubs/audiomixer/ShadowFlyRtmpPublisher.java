/*
 * Stand-in for the native "audiomixer" library's older RTMP publisher behind FlyRtmpPublisher (a
 * Robolectric shadow of its native methods): the same engine as FlyRtmpPublisher2's stand-in
 * (loopback publishing, saving to a file), whose methods are declared again here because
 * Robolectric looks shadow methods up on this class only. The codecs are up once the sending
 * thread runs.
 */
package audiomixer;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FlyRtmpPublisher.class)
public class ShadowFlyRtmpPublisher extends ShadowFlyRtmpPublisher2 {

	@Implementation
	protected int n_StartSendingThread(int id) {
		return id < 0 ? -1 : super.n_InitAudioCodec(id);
	}

	@Override
	@Implementation
	protected int n_CreatePublisher() {
		return super.n_CreatePublisher();
	}

	@Override
	@Implementation
	protected int n_DestroyPublisher(int id) {
		return super.n_DestroyPublisher(id);
	}

	@Override
	@Implementation
	protected int n_ConnectToServer(int id, String host, int port, String application, String stream) {
		return super.n_ConnectToServer(id, host, port, application, stream);
	}

	@Override
	@Implementation
	protected void n_DisConnectFromServer(int id) {
		super.n_DisConnectFromServer(id);
	}

	@Override
	@Implementation
	protected void n_SetCodecInfo(int id, int sampleRate, int numChannels, int videoWidth, int videoHeight, int frameRate, int keyFrameInterval) {
		super.n_SetCodecInfo(id, sampleRate, numChannels, videoWidth, videoHeight, frameRate, keyFrameInterval);
	}

	@Override
	@Implementation
	protected void n_MuteAudio(int id, boolean mute) {
		super.n_MuteAudio(id, mute);
	}

	@Override
	@Implementation
	protected void n_MuteVideo(int id, boolean mute) {
		super.n_MuteVideo(id, mute);
	}

	@Override
	@Implementation
	protected long n_GetVideoStartTime(int id) {
		return super.n_GetVideoStartTime(id);
	}

	@Override
	@Implementation
	protected int n_GetFps(int id) {
		return super.n_GetFps(id);
	}

	@Override
	@Implementation
	protected double n_GetBandwidth(int id) {
		return super.n_GetBandwidth(id);
	}

	@Override
	@Implementation
	protected boolean n_StartSaveToFile(int id, String filename) {
		return super.n_StartSaveToFile(id, filename);
	}

	@Override
	@Implementation
	protected int n_StopSaveToFile(int id) {
		return super.n_StopSaveToFile(id);
	}

	@Override
	@Implementation
	protected boolean n_PauseSavingToFile(int id) {
		return super.n_PauseSavingToFile(id);
	}

	@Override
	@Implementation
	protected boolean n_ResumeSavingToFile(int id) {
		return super.n_ResumeSavingToFile(id);
	}

	@Override
	@Implementation
	protected boolean n_IsSavingToFile(int id) {
		return super.n_IsSavingToFile(id);
	}

	@Override
	@Implementation
	protected void n_SendAudioData(int id, byte[] data, int len) {
		super.n_SendAudioData(id, data, len);
	}

	@Override
	@Implementation
	protected void n_SendVideoData(int id, byte[] y, byte[] cb, byte[] cr, int w, int h) {
		super.n_SendVideoData(id, y, cb, cr, w, h);
	}

	@Override
	@Implementation
	protected void n_SendVideoDataWithScale(int id, byte[] y, byte[] cb, byte[] cr, int w, int h, int dstWidth, int dstHeight) {
		super.n_SendVideoDataWithScale(id, y, cb, cr, w, h, dstWidth, dstHeight);
	}

	@Override
	@Implementation
	protected void n_SendCompressedVideoData(int id, byte[] data, int length, long pts, boolean isKeyFrame) {
		super.n_SendCompressedVideoData(id, data, length, pts, isKeyFrame);
	}

	@Override
	@Implementation
	protected void n_SendH264VideoHead(int id, byte[] sps, int spsLen, byte[] pps, int ppsLen) {
		super.n_SendH264VideoHead(id, sps, spsLen, pps, ppsLen);
	}
}
