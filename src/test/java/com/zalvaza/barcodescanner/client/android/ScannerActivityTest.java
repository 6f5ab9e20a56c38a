/*
 * Runs the whole scan path under Robolectric against a local DecodingServer. It taps the welcome
 * screen's scanner, drives the ScannerActivity it starts with a synthetic EAN-13 camera frame, and
 * checks the search the welcome screen opens with the returned digits. The decoder.host and
 * decoder.port properties point BlurryOneDReader at the server.
 */
package com.zalvaza.barcodescanner.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import decoder.DecodingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import tw.com.dordalor.android.app.BookAppWelcome;
import tw.com.dordalor.android.app.BookAppWelcomeTest;
import tw.com.dordalor.android.app.R;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

	private DecodingServer server;

	@Before
	public void startDecodingServer() throws Exception {
		// Port 0 has the system pick a free port, which getPort reads back.
		server = new DecodingServer(0);
		System.setProperty("decoder.host", "127.0.0.1");
		System.setProperty("decoder.port", String.valueOf(server.getPort()));
		// Robolectric's MediaPlayer plays only media it has been told of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopDecodingServer() throws Exception {
		server.close();
	}

	@Test
	public void scannedBarcodeOpensItsSearch() throws Exception {
		BookAppWelcome welcome = BookAppWelcomeTest.launch();
		welcome.findViewById(R.id.scanner_touch).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The fake surface is never created on its own, so the activity's callback is called here,
		// and that opens the camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = scanner.camera;

		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame matches the preview size, since onPreviewFrame takes its dimensions from
		// there.
		byte[] frame = nv21Barcode("9781234567897", size.width, size.height);
		// Decoding runs on background threads and the server's answer may only be returned on a
		// later frame, so frames are fed until the activity finishes or ten seconds pass.
		long deadline = System.currentTimeMillis() + 10000;
		while (!scanner.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(camera).invokePreviewCallback(frame);
			// A one-shot callback is cleared once called; Robolectric's camera leaves it set.
			camera.setOneShotPreviewCallback(null);
			// The sleep gives the decode thread time; idling the main looper then runs whichever
			// of handleResult or requestFrame it posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals("9781234567897", result.getStringExtra("SCAN_RESULT"));
		// Hands the result to the welcome screen, which restores its scanner image and opens a
		// search for the digits.
		shadowOf(welcome).receiveResult(scan.intent, Activity.RESULT_OK, result);
		assertEquals(R.drawable.scanner_normal, shadowOf(welcome.img_screen.getBackground()).getCreatedFromResId());
		assertEquals("http://m.shop.example/search?g=android&key=9781234567897", shadowOf(welcome).getNextStartedActivity().getDataString());
	}

	/** An NV21 frame whose grey plane shows the EAN-13 barcode across its whole height. */
	private static byte[] nv21Barcode(String digits, int width, int height) throws Exception {
		BitMatrix code = new EAN13Writer().encode(digits, BarcodeFormat.EAN_13, width, height, null);
		// NV21 holds width*height grey bytes followed by half as many chroma bytes, so 640x480
		// takes 460800 bytes; chroma 128 means no colour.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = code.get(x, y) ? (byte) 0 : (byte) 255;
		return frame;
	}
}
