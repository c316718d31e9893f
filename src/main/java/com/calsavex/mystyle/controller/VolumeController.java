/*
 * Controls the music audio stream through a single AudioManager taken from the application
 * instance when the class loads. isMute reads the mute state and muteToggle writes its opposite.
 * volumeChange uses ADJUST_SAME to toggle mute and otherwise unmutes before stepping the volume.
 * volumeChangeToDefault sets a fixed fraction of the maximum volume.
 */
package com.calsavex.mystyle.controller;

import android.content.Context;
import android.media.AudioManager;

import com.calsavex.mystyle.application.MApplication;

public final class VolumeController {

	private static final AudioManager mAudioManager = (AudioManager) MApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

	private VolumeController() {

	}

	public static void muteToggle() {
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, !isMute());
	}

	public static boolean isMute() {
		return mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 
	 * @param direction
	 *            参数{@link AudioManager#ADJUST_LOWER}表示调低音量 参数{@link AudioManager#ADJUST_RAISE}表示调高音量 参数{@link AudioManager#ADJUST_SAME}表示不变化音量
	 */
	public static void volumeChange(int direction) {
		// ADJUST_SAME leaves the level unchanged, so this branch only flips mute and shows the
		// volume UI.
		if (direction == AudioManager.ADJUST_SAME) {
			muteToggle();
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
		} else {
			// Raising or lowering first clears mute, so the change can be heard.
			if (isMute()) {
				muteToggle();
			}
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
		}
	}

	public static void volumeChangeToDefault() {
		// Integer math gives two fifths of the maximum, rounded down: a maximum of 15 gives 6, and
		// so does 16 (32 / 5).
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 5, AudioManager.FLAG_SHOW_UI);
	}

}
