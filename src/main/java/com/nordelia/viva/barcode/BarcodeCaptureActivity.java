package com.nordelia.viva.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nordelia.viva.AppUtils;
import com.telekomaustria.smart.home.R;

import java.io.IOException;

/**
 * Shows the camera preview and reads QR codes from its frames. The first code read is returned
 * with CommonStatusCodes.SUCCESS as the "Barcode" extra; back or no camera gives RESULT_CANCELED.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder holder;
	private boolean surfaceReady;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_capture);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			cancel();
		}
	}

	private void openCamera() {
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			AppUtils.log("qr camera error: " + e.getMessage());
		}
		// Camera.open gives null on a device without a back camera.
		if (camera == null) {
			cancel();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		startPreview();
	}

	/**
	 * Runs once both the camera is open and the surface exists, whichever comes last.
	 */
	private void startPreview() {
		if (camera == null || !surfaceReady)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			AppUtils.log("qr preview error: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Each preview frame is NV21: its first width * height bytes are the luminance the decoder reads.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		String text = decode(data, previewSize.width, previewSize.height);
		if (text == null)
			return;

		Barcode barcode = new Barcode();
		barcode.displayValue = text;
		Intent result = new Intent();
		result.putExtra("Barcode", barcode);
		releaseCamera();
		setResult(CommonStatusCodes.SUCCESS, result);
		finish();
	}

	/**
	 * The text of the QR code in the frame, or null when the frame holds none that can be read.
	 */
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}
}
