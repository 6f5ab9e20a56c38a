/*
 * Serves the Y plane of an NV21 frame, its first width*height bytes, as zxing luminance.
 */
package com.zalvaza.barcodescanner.client.android;

import com.google.zxing.LuminanceSource;

import java.util.Arrays;

/**
 * The grey levels of a camera preview frame in NV21: its first width*height bytes, the Y plane.
 */
public final class NV21LuminanceSource extends LuminanceSource {
	
	private final byte[] yuvData;
	
	public NV21LuminanceSource(byte[] yuvData, int width, int height) {
		super(width, height);
		this.yuvData = yuvData;
	}
	
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		// Reuses the caller's buffer when it is long enough; row y starts at byte y*width, so row
		// 2 of a 640-wide frame starts at byte 1280.
		if(row == null || row.length < width)
			row = new byte[width];
		System.arraycopy(yuvData, y * width, row, 0, width);
		return row;
	}
	
	public byte[] getMatrix() {
		return Arrays.copyOf(yuvData, getWidth() * getHeight());
	}
}
