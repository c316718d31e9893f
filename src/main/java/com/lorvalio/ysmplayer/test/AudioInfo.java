/*
 * Holds the results of the audio probe as plain getters and setters that AudioEncodingTest fills
 * step by step. Fields use boxed types, so a value a step never set stays null and can be told
 * apart from 0 or false. The array and list fields are returned as the same references that were
 * stored.
 */
package com.lorvalio.ysmplayer.test;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo {
	/**
	 * Minimum AudioRecord buffer size in bytes; testRecording unboxes it, so it must be set before
	 * that step runs.
	 */
	private Integer recorderMinBufferSize;
	private Integer playerMinBufferSize;
	private Boolean isBluetoothConnected;
	/**
	 * Descriptions of codecs in the form name [ type, ... ], split into encoders and decoders.
	 */
	private String audioMediaEncoderInfo[];
	private String audioMediaDecoderInfo[];
	/**
	 * Name of the first encoder that supports the AAC MIME type; null when the scan found none.
	 */
	private String aacEncoderName;
	/**
	 * AudioEncodingTest sets this only to true, when a codec-config buffer is drained, so it stays
	 * null if none appears.
	 */
	private Boolean aacSpsFound;
	private String aacMediaCodecInfoByName;
	private String aacMediaCodecInfoByType;
	/**
	 * One array of three read results per audio source whose recording started, in the order the
	 * sources were tested.
	 */
	private List<Integer[]> recorderFirstThreeBufferSizes;
	/**
	 * Milliseconds spent on the 100 encode rounds in testAacEncoding.
	 */
	private Long encodingTime;

	public AudioInfo() {
	}

	public Integer getRecorderMinBufferSize() {
		return recorderMinBufferSize;
	}

	public void setRecorderMinBufferSize(Integer recorderMinBufferSize) {
		this.recorderMinBufferSize = recorderMinBufferSize;
	}

	public Integer getPlayerMinBufferSize() {
		return playerMinBufferSize;
	}

	public void setPlayerMinBufferSize(Integer playerMinBufferSize) {
		this.playerMinBufferSize = playerMinBufferSize;
	}

	public Boolean getIsBluetoothConnected() {
		return isBluetoothConnected;
	}

	public void setIsBluetoothConnected(Boolean isBluetoothConnected) {
		this.isBluetoothConnected = isBluetoothConnected;
	}

	public String[] getAudioMediaEncoderInfo() {
		return audioMediaEncoderInfo;
	}

	public void setAudioMediaEncoderInfo(String[] audioMediaEncoderInfo) {
		this.audioMediaEncoderInfo = audioMediaEncoderInfo;
	}

	public String[] getAudioMediaDecoderInfo() {
		return audioMediaDecoderInfo;
	}

	public void setAudioMediaDecoderInfo(String[] audioMediaDecoderInfo) {
		this.audioMediaDecoderInfo = audioMediaDecoderInfo;
	}

	public String getAacEncoderName() {
		return aacEncoderName;
	}

	public void setAacEncoderName(String aacEncoderName) {
		this.aacEncoderName = aacEncoderName;
	}

	public Boolean getAacSpsFound() {
		return aacSpsFound;
	}

	public void setAacSpsFound(Boolean aacSpsFound) {
		this.aacSpsFound = aacSpsFound;
	}

	public String getAacMediaCodecInfoByName() {
		return aacMediaCodecInfoByName;
	}

	public void setAacMediaCodecInfoByName(String aacMediaCodecInfoByName) {
		this.aacMediaCodecInfoByName = aacMediaCodecInfoByName;
	}

	public String getAacMediaCodecInfoByType() {
		return aacMediaCodecInfoByType;
	}

	public void setAacMediaCodecInfoByType(String aacMediaCodecInfoByType) {
		this.aacMediaCodecInfoByType = aacMediaCodecInfoByType;
	}

	public List<Integer[]> getRecorderFirstThreeBufferSizes() {
		return recorderFirstThreeBufferSizes;
	}

	public void setRecorderFirstThreeBufferSizes(List<Integer[]> recorderFirstThreeBufferSizes) {
		this.recorderFirstThreeBufferSizes = recorderFirstThreeBufferSizes;
	}
	
	public void addRecorderFirstThreeBufferSizes(int audioSource, Integer[] recorderFirstThreeBufferSizes) {
		// The list is created on the first add, so it stays null until some source records.
		if (null == this.recorderFirstThreeBufferSizes) {
			this.recorderFirstThreeBufferSizes = new ArrayList<Integer[]>();
		}
		this.recorderFirstThreeBufferSizes.add(recorderFirstThreeBufferSizes);
	}

	public Long getEncodingTime() {
		return encodingTime;
	}

	public void setEncodingTime(Long encodingTime) {
		this.encodingTime = encodingTime;
	}
}
