/*
 * Robolectric test of a QR scan from the page's command to its callback. The app is launched and
 * sent scanGatewayQr('cb'), which must start BarcodeCaptureActivity for a result with request code
 * 1, and must not call the callback yet. The scanner is then built with camera permission and a
 * back camera. A blank frame must leave it open, and a frame carrying a drawn QR code must finish
 * it with SUCCESS. Finally its result is fed back to the app, which must load window.cb with the
 * text.
 */
package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordelia.viva.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.RecordingWebView.class)
public class ScanTest {

	/** Job 11: scanGatewayQr opens the scanner; a frame with a QR code gives its text to the callback. */
	@Test
	public void scanGatewayQr() throws Exception {
		AppDelegate app = TestApp.launch();
		TestApp.send("viva://scanGatewayQr('cb')");
		assertTrue(TestApp.sent("window.cb(").isEmpty());
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);

		// Permission is granted before the scanner is built, so its onCreate opens the camera at
		// once instead of asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// With a back camera registered under id 0, Camera.open returns a camera instead of null,
		// which would cancel the scanner.
		ShadowCamera.addCameraInfo(0, info);
		BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
		// The camera is a private field, read by reflection so that frames can be pushed through
		// its shadow.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame takes width * height * 3 / 2 bytes: the luminance plane plus half as much
		// again for colour. For example, 640 by 480 gives 460,800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame holds no code, so decode returns null and the activity keeps running.
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scanner.isFinishing());

		// The side of the code equals the preview height, so the code fits in the rows; this
		// assumes the width is at least the height.
		BitMatrix code = new QRCodeWriter().encode("gw-home-42", BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());

		// The scanner's code and result intent are handed back to the app's onActivityResult, the
		// same path a real finish would take.
		shadowOf(app).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The callback gets the decoded text as a quoted string argument.
		assertEquals("javascript:window.cb('gw-home-42')", TestApp.scripts.get(TestApp.scripts.size() - 1));
	}
}
