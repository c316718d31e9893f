package com.lorvalio.ysmplayer.player;

/**
 * Receives decoded video frames (I420 planes) from a receiver or mixer.
 */
public interface IFlyMediaDataReceiver {

    void onRecvVideoData(byte[] pY, byte[] pCb, byte[] pCr, int width, int height);
}
