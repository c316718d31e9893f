package com.lorvalio.ysmplayer.utils;

/**
 * RGBA (bytes R, G, B, A per pixel) to YUV 4:2:0 conversions, BT.601 video range. Rotation is
 * clockwise in degrees (0/90/180/270) and swaps width and height for 90 and 270; mirror flips
 * the output horizontally.
 */
public final class YuvTools {

	private YuvTools() {
	}

	public static void RBGAtoYUVI420withRotation(byte[] rgba, int w, int h, byte[] out, int degrees, boolean mirror) {
		convert(rgba, w, h, out, degrees, mirror, false);
	}

	public static void RBGAtoNV12withRotation(byte[] rgba, int w, int h, byte[] out, int degrees, boolean mirror) {
		convert(rgba, w, h, out, degrees, mirror, true);
	}

	// Bitmap.copyPixelsToBuffer of ARGB_8888 stores R, G, B, A
	public static void ARGBtoYUVI420(byte[] argb, int w, int h, byte[] out) {
		convert(argb, w, h, out, 0, false, false);
	}

	private static void convert(byte[] rgba, int w, int h, byte[] out, int degrees, boolean mirror, boolean nv12) {
		boolean swap = degrees == 90 || degrees == 270;
		int dw = swap ? h : w;
		int dh = swap ? w : h;
		int ySize = dw * dh;
		int cw = dw / 2;
		for (int dy = 0; dy < dh; dy++) {
			for (int dx = 0; dx < dw; dx++) {
				int mx = mirror ? dw - 1 - dx : dx;
				int sx, sy;
				if (degrees == 90) {
					sx = dy; sy = h - 1 - mx;
				} else if (degrees == 180) {
					sx = w - 1 - mx; sy = h - 1 - dy;
				} else if (degrees == 270) {
					sx = w - 1 - dy; sy = mx;
				} else {
					sx = mx; sy = dy;
				}
				int p = (sy * w + sx) * 4;
				int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
				out[dy * dw + dx] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((dx & 1) == 0 && (dy & 1) == 0) {
					byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					int c = (dy / 2) * cw + dx / 2;
					if (nv12) {
						out[ySize + 2 * c] = u;
						out[ySize + 2 * c + 1] = v;
					} else {
						out[ySize + c] = u;
						out[ySize + ySize / 4 + c] = v;
					}
				}
			}
		}
	}
}
