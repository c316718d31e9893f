package com.lorvalio.ysmplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Static helpers for audio routing and capture rates.
 */
public final class FlyMediaUtils {

	// Capture rates tried, best first, when the wanted one is not supported
	private static final int[] SAMPLE_RATES = { 44100, 22050, 16000, 11025, 8000 };

	private FlyMediaUtils() {
	}

	/**
	 * True when a Bluetooth headset or A2DP device is connected; false on any failure.
	 */
	public static boolean isBluetoothConnected() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled()
					&& (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					|| adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns wanted if the device can record mono 16-bit PCM at that rate, else the first
	 * supported rate of the list, else wanted unchanged.
	 */
	public static int findBestFitAudioSampeRate(int wanted) {
		if (isSupported(wanted)) {
			return wanted;
		}
		for (int rate : SAMPLE_RATES) {
			if (isSupported(rate)) {
				return rate;
			}
		}
		return wanted;
	}

	private static boolean isSupported(int rate) {
		return AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}
}
