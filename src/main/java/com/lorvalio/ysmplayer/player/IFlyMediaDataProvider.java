package com.lorvalio.ysmplayer.player;

/**
 * Source of interleaved 16-bit PCM for FlyAudioPlayer; null or empty means no data yet.
 */
public interface IFlyMediaDataProvider {

    byte[] getAudioData(int maxDataLen);
}
