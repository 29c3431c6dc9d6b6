/*
 * Robolectric tests that drive SService on a 720 by 1280 dp screen, set by the Config qualifiers,
 * through preferences, broadcasts, touches, sensor events and idle time. They then check the
 * overlay windows and the front camera's parameters. Each test starts from newProcess and the
 * camera parameters that setUp prepares, and most write preferences before start(). Shown overlays
 * are two windows: a preview SurfaceView at index 0 and, at index 1, the window whose layout
 * params, gestures and drawing are checked.
 */
package com.selronor.shcamera;

import static com.selronor.shcamera.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp")
public class SServiceTest {
	/**
	 * Opened when the test instance is built, before setUp runs; mode 0 is MODE_PRIVATE.
	 */
	SharedPreferences prefs = app().getSharedPreferences(SService.PREFS_NAME, 0);
	Camera.Parameters camera;

	@Before
	public void setUp() {
		newProcess();
		camera = frontCamera();
		// A max-zoom of 4 is the zoom the Mr mirror mode expects and the ceiling that pinch zoom
		// stays under.
		camera.set("max-zoom", "4");
	}

	static SService start() {
		// Only onCreate runs, not onStartCommand.
		return Robolectric.buildService(SService.class).create().get();
	}

	void window(String value) {
		broadcast(new Intent("com.slcamera.cameraIntent").putExtra("value", value));
	}

	/** The window's preview gets its surface; returns the camera that it opened. */
	Camera showPreview() {
		window("ACTION_SCREEN_ON");
		surface((SurfaceView) windows().get(0));
		// mCamera is static, so it is read by reflection, not through an instance.
		return ReflectionHelpers.getStaticField(SService.class, "mCamera");
	}

	WindowManager.LayoutParams shown() {
		// Asserting exactly two windows first keeps get(1) from reading the wrong window or
		// failing on a hidden overlay.
		assertEquals(2, windows().size());
		return (WindowManager.LayoutParams) windows().get(1).getLayoutParams();
	}

	@Test
	public void broadcastShowsAndHidesTheWindowPlacedByLayoutType() {
		prefs.edit().putString("layoutType", "RIGHT BOTTOM").commit();
		start();
		showPreview();
		// A 360 square at RIGHT BOTTOM sits at x 720 - 360 = 360 and y 1280 - 360 = 920.
		assertEquals(720 - 360, shown().x);
		assertEquals(1280 - 360, shown().y);
		window("ACTION_SCREEN_OFF");
		assertEquals(0, windows().size());
		window("ACTION_CONFIGURATION_CHANGED");
		assertEquals(360, shown().width);
	}

	@Test
	public void mirrorModesResizeTheWindowAndSetTheZoom() {
		start();
		showPreview();
		String[] modes = { "Miss", "Mr", "Rider" };
		// Miss and Mr fill the 720 width and Rider takes half, 360; only Mr expects the zoom of 4.
		int[] sizes = { 720, 720, 360 }, zooms = { 0, 4, 0 };
		int[] types = { WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.TYPE_PHONE };
		for (int i = 0; i < modes.length; i++) {
			prefs.edit().putString("mirrorMode", modes[i]).commit();
			assertTrue(SService.ResizeWindow());
			assertEquals(sizes[i], shown().width);
			assertEquals(sizes[i], shown().height);
			assertEquals(types[i], shown().type);
			// The surface is delivered again after each resize before the camera's zoom is
			// checked.
			surface((SurfaceView) windows().get(0));
			assertEquals(zooms[i], camera.getZoom());
		}
	}

	@Test
	public void doubleTapHidesAndFlingResizes() {
		prefs.edit().putBoolean("quickFullscreen", true).commit();
		start();
		showPreview();
		View v = windows().get(1);
		// Fling right (10 to 300 within 20 ms) widens the overlay to 720; fling left shrinks it
		// back to 360.
		fling(v, 10, 300);
		assertEquals(720, shown().width);
		fling(v, 300, 10);
		assertEquals(360, shown().width);
		touch(v, MotionEvent.ACTION_DOWN, 50, 50, 0);
		touch(v, MotionEvent.ACTION_UP, 50, 50, 50);
		// The second down comes 100 ms after the first up, so the taps count as a double tap and
		// both windows go.
		touch(v, MotionEvent.ACTION_DOWN, 50, 50, 150);
		assertEquals(0, windows().size());
	}

	void fling(View v, float from, float to) {
		touch(v, MotionEvent.ACTION_DOWN, from, 50, 0);
		touch(v, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, 10);
		touch(v, MotionEvent.ACTION_UP, to, 50, 20);
	}

	@Test
	public void singleTapSavesTheNextFrameWithTheWatermarkUnlessUpgraded() {
		prefs.edit().putBoolean("quickScreenShot", true).commit();
		MainActivity.PicDir().mkdirs();
		// JPEG preview frames let the snapshot be decoded as an image; its red channel stays under
		// 40 with the watermark and exceeds 100 once watermarkUpgrade is set.
		camera.setPreviewFormat(ImageFormat.JPEG);
		start();
		Camera c = showPreview();
		assertTrue(Color.red(snapshot(c)) < 40);
		prefs.edit().putBoolean("watermarkUpgrade", true).commit();
		idle(1000);
		assertTrue(Color.red(snapshot(c)) > 100);
	}

	@Test
	public void pinchZooms() {
		prefs.edit().putBoolean("zooming", true).commit();
		start();
		showPreview();
		View v = windows().get(0);
		touch(v, MotionEvent.ACTION_DOWN, 100, 50, 0);
		// Pointer index 1 goes into the action's index bits; fingers at 100 and 200 start 100
		// apart.
		pinch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
		pinch(v, MotionEvent.ACTION_MOVE, 300);
		pinch(v, MotionEvent.ACTION_MOVE, 400);
		assertEquals(2, camera.getZoom());
		pinch(v, MotionEvent.ACTION_MOVE, 350);
		assertEquals(1, camera.getZoom());
	}

	/** Two fingers, the first at x 100, the second at x. */
	void pinch(View v, int action, float x) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[1].id = 1;
		c[0].x = 100;
		c[1].x = x;
		long t = android.os.SystemClock.uptimeMillis();
		// Arguments after the coords: meta and button state 0, precision 1 by 1, device, edge
		// flags, source and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void facesFromTheCameraAreDrawnInTheWindow() {
		prefs.edit().putBoolean("faceDetecting", true).commit();
		// Declaring one hardware-detected face lets the camera accept face detection.
		camera.set("max-num-detected-faces-hw", "1");
		start();
		Camera c = showPreview();
		View v = windows().get(1);
		// Laying the overlay out at 360 by 360 puts its centre at 180, 180, where the face box is
		// checked.
		v.layout(0, 0, 360, 360);
		assertEquals(0, Color.alpha(draw(v).getPixel(180, 180)));
		face(c);
		assertEquals(200, Color.alpha(draw(v).getPixel(180, 180)));
	}

	@Test
	public void shakeShowsTheWindowUnlessInAPocket() throws InterruptedException {
		prefs.edit().putBoolean("shakeActivation", true).commit();
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(near);
		SService s = start();
		// A proximity of 0 reads as covered, so the shake that follows leaves the windows hidden;
		// 5 lets it show them.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] { 0 }).build());
		shake(sm, acc);
		assertEquals(0, windows().size());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] { 5 }).build());
		shake(sm, acc);
		assertEquals(2, windows().size());
		s.onDestroy();
		// Destroying the service must unregister the shared sensor listener.
		assertFalse(shadowOf(sm).hasListener(SService.listen));
	}

	/** Five turns of the upright phone, half a second apart (AccListener times them by the wall clock). */
	void shake(SensorManager sm, Sensor acc) throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			// x swings between 9 and -9 while z keeps 9.8 of gravity; idle(0) runs the tasks each
			// event posts.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { i % 2 == 0 ? 9 : -9, 0, 9.8f }).build());
			idle(0);
			Thread.sleep(510);
		}
	}

	@Test
	public void theChosenAppOnTopShowsTheWindowAgainAfterTheScreenComesOn() {
		prefs.edit().putString("packageName", "com.example.maps").commit();
		start();
		idle(0);
		assertEquals(0, windows().size());
		onTop("com.example.maps");
		// Four idle seconds let the service see the chosen app on top and show the overlay.
		idle(4000);
		assertEquals(2, windows().size());
		window("ACTION_SCREEN_OFF");
		// Both the service's own screen-off action and the system broadcast are sent before the
		// eight-second idle.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(8000);
		assertEquals(0, windows().size());
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(2000);
		assertEquals(2, windows().size());
	}

	@Test
	public void aBoundClientGetsTheServiceThroughLocalBinder() {
		SService s = start();
		// onBind must return a LocalBinder that hands back this same service instance.
		assertSame(s, ((SService.LocalBinder) s.onBind(new Intent(app(), SService.class))).getService());
	}
}
