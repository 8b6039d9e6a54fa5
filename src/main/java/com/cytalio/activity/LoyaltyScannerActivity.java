package com.cytalio.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.cytalio.view.CameraOverlay;

import java.io.IOException;

/**
 * Shows the camera preview with the scan frame over it and decodes each preview frame for a QR
 * code. The first code read finishes with RESULT_OK and the text as the "LOYALTY CODE" extra;
 * Back finishes without a result.
 */
public class LoyaltyScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private final QRCodeReader reader = new QRCodeReader();
	private Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CameraOverlay has no XML constructor, so the screen is built in code.
		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		layout.addView(preview);
		layout.addView(new CameraOverlay(this));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released here so other apps can use the camera while this screen is away.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("Scanner", "Could not start the camera preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Preview frames are NV21, whose first width * height bytes are the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();

			Intent result = new Intent();
			result.putExtra("LOYALTY CODE", code);
			setResult(RESULT_OK, result);
			finish();
		} catch (ReaderException e) {
			// No code in this frame; the next frame is tried.
		}
	}
}
