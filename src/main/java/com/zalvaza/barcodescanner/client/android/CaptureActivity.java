/*
 * Shows the camera preview and decodes one preview frame at a time until MultiFormatReader yields
 * a result, then beeps and finishes with the text in the SCAN_RESULT extra. The camera is opened
 * by surfaceCreated, or by onResume when the surface already exists, and released in onPause. Each
 * one-shot preview callback is decoded on a new thread, and a miss posts back to the main thread
 * to ask for the next frame, so one frame is decoded at a time. onCreate fills the static package
 * fields before any frame is decoded.
 */
package com.zalvaza.barcodescanner.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.zalvaza.barcodescanner.oned.BlurryOneDReader;

import java.io.IOException;

/**
 * CaptureActivity shows the camera preview and decodes its frames until a barcode is found, which
 * it returns in the "SCAN_RESULT" extra. Subclasses supply the resources through the abstract
 * getters.
 */
public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	// Read by BlurryOneDReader for the decoding server's requests
	public static String PACKAGE_NAME = null;
	public static String APPLICATION_LABEL = null;
	public static String PACKAGE_VERSION = null;
	public static String SCANNER_VERSION = "1.0.0";
	
	/**
	 * Package-private, and ScannerActivityTest reads it; null while released, which requestFrame
	 * checks.
	 */
	Camera camera = null;
	/**
	 * Set on each start; onPreviewFrame takes the frame's width and height from it, as the frame
	 * bytes carry no size.
	 */
	private Camera.Size previewSize = null;
	private SurfaceHolder surfaceHolder = null;
	private View viewfinder;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Created on the main thread, so what decode threads post to it runs there.
	 */
	private final Handler handler = new Handler();
	
	// Abstract methods
	public abstract int get_R_layout_scanner();
	public abstract int get_R_id_preview_view();
	public abstract int get_R_id_viewfinder_view();
	public abstract int get_R_raw_beep();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(get_R_layout_scanner());
		viewfinder = findViewById(get_R_id_viewfinder_view());
		
		PackageManager pm = getPackageManager();
		PACKAGE_NAME = getPackageName();
		APPLICATION_LABEL = pm.getApplicationLabel(getApplicationInfo()).toString();
		// If the package can't be found, PACKAGE_VERSION keeps its earlier value, null at first.
		try {
			PACKAGE_VERSION = pm.getPackageInfo(PACKAGE_NAME, 0).versionName;
		}
		catch(PackageManager.NameNotFoundException ex) {}
		
		SurfaceHolder holder = ((SurfaceView)findViewById(get_R_id_preview_view())).getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Makes the next decode begin with a fresh GET /init to the decoding server, as
		// BlurryOneDReaderTest checks.
		BlurryOneDReader.init();
		// Until the surface exists, surfaceCreated starts the camera.
		if(surfaceHolder != null)
			startCamera();
	}
	
	@Override
	protected void onPause() {
		stopCamera();
		super.onPause();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startCamera();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}
	
	private void startCamera() {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(surfaceHolder);
		}
		catch(IOException ex) {
			// Releases the camera just opened so it isn't held after the preview failed to attach.
			stopCamera();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.startPreview();
		viewfinder.setVisibility(View.VISIBLE);
		camera.setOneShotPreviewCallback(this);
	}
	
	private void stopCamera() {
		if(camera != null) {
			viewfinder.setVisibility(View.INVISIBLE);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	// Each frame is decoded off the UI thread; the next frame is asked for until a result comes.
	public void onPreviewFrame(final byte[] data, Camera camera) {
		final int width = previewSize.width, height = previewSize.height;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The frame's Y plane is the luminance; BlurryOneDReader reads its rows
					// through BinaryBitmap.getRow.
					final Result result = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(new NV21LuminanceSource(data, width, height))));
					handler.post(new Runnable() {
						public void run() { handleResult(result); }
					});
				}
				catch(NotFoundException nfe) {
					handler.post(new Runnable() {
						public void run() { requestFrame(); }
					});
				}
			}
		}).start();
	}
	
	private void requestFrame() {
		// onPause may have released the camera while this frame was decoding.
		if(camera != null)
			camera.setOneShotPreviewCallback(this);
	}
	
	private void handleResult(Result result) {
		// The player releases itself once the beep ends, which may be after finish.
		MediaPlayer beep = MediaPlayer.create(this, get_R_raw_beep());
		beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) { mp.release(); }
		});
		beep.start();
		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
