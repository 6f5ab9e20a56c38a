/*
 * Tries BlurryOneDReader on each frame and, when it throws, hands out instead a result the
 * decoding server delivered earlier through handleAsyncResultAsapHack, or else throws
 * NotFoundException.
 */
package com.google.zxing;

import com.zalvaza.barcodescanner.oned.BlurryOneDReader;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This fork's MultiFormatReader, which takes the place of zxing core's. It runs BlurryOneDReader,
 * whose results come back later from the decoding server through handleAsyncResultAsapHack;
 * the next decode returns such a result.
 */
public final class MultiFormatReader {
	
	/**
	 * Static, so a result set from any thread reaches whichever instance decodes next; a newer
	 * result replaces one not yet read, and getAndSet hands each one out only once.
	 */
	private static final AtomicReference<Result> asyncResult = new AtomicReference<Result>();
	
	private final Reader reader = new BlurryOneDReader();
	
	public MultiFormatReader() {
		// A result left over from an earlier reader's scan is not this scan's.
		asyncResult.set(null);
	}
	
	public Result decode(BinaryBitmap image) throws NotFoundException {
		try {
			return reader.decode(image);
		}
		catch(ReaderException ex) {
			Result result = asyncResult.getAndSet(null);
			if(result == null)
				throw NotFoundException.getNotFoundInstance();
			return result;
		}
	}
	
	public static void handleAsyncResultAsapHack(Result result) {
		asyncResult.set(result);
	}
}
