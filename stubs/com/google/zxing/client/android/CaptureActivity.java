/*
 * A stand-in for ZXing's Android CaptureActivity (the barcode scanner screen), which is not served
 * on Maven. It is not ZXing's code: it only offers what QRActivity uses. It opens the camera while
 * resumed, decodes preview frames with ZXing core and hands a found QR code to handleDecode.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity implements Camera.PreviewCallback {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Camera camera;
	private int previewWidth, previewHeight;
	private boolean scanning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the superclass runs, with no layout set, unlike ZXing's CaptureActivity, which
		// shows its capture screen with a viewfinder.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		scanning = true;
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		scanning = false;
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/** Decodes an NV21 preview frame; a found code stops scanning and goes to handleDecode. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!scanning || data == null)
			return;
		final Result result;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth,
					previewHeight, 0, 0, previewWidth, previewHeight, false);
			// Only QR codes are read, unlike ZXing's CaptureActivity, which by default also
			// decodes other barcode formats.
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException | IllegalArgumentException e) {
			return;
		}
		scanning = false;
		if (Looper.myLooper() == Looper.getMainLooper())
			handleDecode(result, null);
		else
			handler.post(new Runnable() {
				public void run() {
					handleDecode(result, null);
				}
			});
	}

	/** Called with each decoded code; subclasses act on it. */
	public void handleDecode(Result rawResult, Bitmap barcode) {
	}

	/** Resumes scanning after the given delay in milliseconds. */
	public void restartPreviewAfterDelay(long delayMS) {
		handler.postDelayed(new Runnable() {
			public void run() {
				scanning = camera != null;
			}
		}, delayMS);
	}
}
