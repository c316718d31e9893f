/*
 * Owns a serial port connection. openDevices opens the configured device path at the configured
 * baud rate, takes its streams and starts a reader thread. That thread hands each received chunk
 * to onDataReceived, which logs it as hex and forwards it to the listener. The send methods write
 * through the same output stream and return false while the port is closed. Changes to the path
 * and baud rate take effect only at the next open.
 */
package com.calsavex.serialeffectlib;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class DeviceManager {

	private static final String TAG = DeviceManager.class.getName();

	protected SerialPort mSerialPort = null;
	protected OutputStream mOutputStream = null;
	private InputStream mInputStream = null;
	private ReadThread mReadThread = null;

	private String devPath = "/dev/ttyS2";
	private int baudrate = 115200;
	
	private DeviceManagerListener listener = null;

	public String getDevPath() {
		return devPath;
	}

	public void setDevPath(String devPath) {
		this.devPath = devPath;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	/**
	 * Hex-encodes up to size bytes, never reading past the end of the array, with two lowercase
	 * digits per byte; {0x55,(byte)0xAA} with size 2 gives "55aa".
	 */
	public static String bytesToHex(byte[] in, int size) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size && i < in.length; i++) {
			builder.append(String.format("%02x", in[i]));
		}
		return builder.toString();
	}
	

	public boolean sendByte(byte out) {
		boolean result = false;
		if (mOutputStream != null) {
			try {
				mOutputStream.write(out);
				Log.d(TAG, String.format("%02x", out));
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean sendBytes(byte[] outs) {
		boolean result = false;
		if (mOutputStream != null) {
			try {
				mOutputStream.write(outs);
				Log.d(TAG, bytesToHex(outs, outs.length));
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	protected void onDataReceived(byte[] buffer, int size) {
		Log.d(TAG, bytesToHex(buffer, size));
		if(listener != null){
			listener.onReceiveData(buffer, size);
		}
	}

	public boolean openDevices() {
		boolean result = true;
		// A port that is already open is left alone and reported as success.
		if (mSerialPort == null) {
			try {
				mSerialPort = new SerialPort(new File(devPath), baudrate, 0);
				mOutputStream = mSerialPort.getOutputStream();
				mInputStream = mSerialPort.getInputStream();
				mReadThread = new ReadThread();
				mReadThread.start();
				Log.i(TAG, "openDevices success.");
				return result;// true
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			}
			// Reached only when one of the calls above threw.
			Log.e(TAG, "openDevices failed!");
			result = false;
		}
		return result;
	}

	public boolean closeDevices() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
			// Clearing mInputStream lets the reader loop exit at its next check.
			mOutputStream = null;
			mInputStream = null;
		}
		return true;
	}

	public DeviceManagerListener getListener() {
		return listener;
	}

	public void setListener(DeviceManagerListener listener) {
		this.listener = listener;
	}

	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				int size;
				try {
					// A fresh 64-byte buffer on each pass means a listener may keep the array it
					// was given without it being overwritten.
					byte[] buffer = new byte[64];
					InputStream in = mInputStream;
					// The stream is copied to a local so a concurrent close cannot null it between
					// the check and the read.
					if (in != null) {
						size = in.read(buffer);
						if (size > 0) {
							onDataReceived(buffer, size);
						}
					} else {
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			Log.i(TAG, "ReadThread exit.");
		}
	}
}
