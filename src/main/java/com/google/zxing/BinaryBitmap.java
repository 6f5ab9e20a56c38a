/*
 * Gives a reader the frame's size and grey rows, all read through the binarizer's luminance
 * source; getRow passes null as the buffer, so with NV21LuminanceSource each call returns a newly
 * allocated row.
 */
package com.google.zxing;

/**
 * This fork's BinaryBitmap, which takes the place of zxing core's: it also hands out a row's grey
 * bytes, which BlurryOneDReader sends to the decoding server.
 */
public final class BinaryBitmap {
	
	private final Binarizer binarizer;
	
	public BinaryBitmap(Binarizer binarizer) {
		this.binarizer = binarizer;
	}
	
	public int getWidth() {
		return binarizer.getLuminanceSource().getWidth();
	}
	
	public int getHeight() {
		return binarizer.getLuminanceSource().getHeight();
	}
	
	/** The grey bytes of row y. */
	public byte[] getRow(int y) {
		return binarizer.getLuminanceSource().getRow(y, null);
	}
}
