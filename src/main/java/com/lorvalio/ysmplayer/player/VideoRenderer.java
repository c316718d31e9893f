package com.lorvalio.ysmplayer.player;

import java.nio.ByteBuffer;

/**
 * Video frame types for VideoStreamsView.
 */
public class VideoRenderer {

    /**
     * A frame in I420: planes Y, U, V with their row strides.
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }

        // Black in video range: Y 16, U and V 128
        public static I420Frame createBlackImage(int width, int height) {
            int cw = width / 2, ch = height / 2;
            byte[] y = new byte[width * height];
            byte[] u = new byte[cw * ch];
            byte[] v = new byte[cw * ch];
            java.util.Arrays.fill(y, (byte) 16);
            java.util.Arrays.fill(u, (byte) 128);
            java.util.Arrays.fill(v, (byte) 128);
            return new I420Frame(width, height, new int[] { width, cw, cw },
                    new ByteBuffer[] { ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v) });
        }
    }
}
