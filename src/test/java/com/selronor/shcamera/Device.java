package com.selronor.shcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The device's part for the tests: a new process, the display, touches, pictures, the clock. */
final class Device {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new process: the app's static state as it starts. */
	static void newProcess() {
		// Statics outlive a test in one JVM, so each is set back to its start value. mShow is
		// private, hence reflection.
		ReflectionHelpers.setStaticField(SService.class, "mShow", false);
		SService.mPreviewList = null;
		SService.mZoomLevel = 0;
		SService.SVIEW_SIZE_W = SService.SVIEW_SIZE_H = 360;
		SService.SVIEW_X = SService.SVIEW_Y = 0;
		SBroadReceiver.onScreen = true;
		InAppActivity.mWatermarkUpgrade = false;
	}

	static Camera.Parameters frontCamera() {
		// Tests change these parameters before the app opens camera 1, and they rely on the app
		// seeing the change.
		Camera c = Camera.open(1);
		Camera.Parameters p = c.getParameters();
		c.release();
		return p;
	}

	/** The camera sees a face in the middle of the picture. */
	static void face(Camera c) {
		Camera.Face[] faces = { new Camera.Face() };
		// -500..500 is the middle half of the -1000..1000 face range in each direction.
		faces[0].rect = new Rect(-500, -500, 500, 500);
		((Camera.FaceDetectionListener) ReflectionHelpers.getField(c, "mFaceListener")).onFaceDetection(faces, c);
	}

	/** The display creates the surface and sizes it. */
	static void surface(SurfaceView v) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
		// Iterates a copy, so a callback that changes the list during surfaceCreated doesn't break
		// the loop.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks()))
			c.surfaceCreated(h);
		// 720 x 720, the same size as the frames that snapshot feeds in.
		h.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 720);
	}

	/** The views of SService's floating window that are shown. */
	static List<View> windows() {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		List<View> shown = new ArrayList<View>();
		// Counts only views whose class is nested in SService. Other windows are left out.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v.getClass().getEnclosingClass() == SService.class)
				shown.add(v);
		return shown;
	}

	/** The app of this package is on top (the recent tasks). */
	static void onTop(String pkg) {
		ActivityManager.RecentTaskInfo top = new ActivityManager.RecentTaskInfo();
		top.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
		// A single recent task, so pkg is the one on top.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(top));
	}

	static void broadcast(Intent i) {
		app().sendBroadcast(i);
		idle(0);
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** A finger event at x, y, t ms from now. */
	static void touch(View v, int action, float x, float y, long t) {
		long now = SystemClock.uptimeMillis();
		// downTime is now and eventTime is now + t. A DOWN at 0 and an UP at 50 make a 50 ms tap.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + t, action, x, y, 0));
	}

	static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colours close to the given one.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** A photo in Cubesugar, with an EXIF orientation when given. */
	static String photo(String name, int w, int h, int color, String orientation) throws IOException {
		MainActivity.PicDir().mkdirs();
		File f = new File(MainActivity.PicDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(w, h, color));
		out.close();
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return f.getPath();
	}

	/** A single tap, then a grey JPEG frame and one more; returns a pixel of the saved JPEG under the watermark. */
	static int snapshot(Camera c) {
		View v = windows().get(0);
		touch(v, MotionEvent.ACTION_DOWN, 50, 50, 0);
		touch(v, MotionEvent.ACTION_UP, 50, 50, 50);
		// Waits past the system double-tap timeout, so the tap counts as a single tap.
		idle(400);
		byte[] frame = jpeg(720, 720, Color.GRAY);
		File[] before = MainActivity.PicDir().listFiles();
		shadowOf(c).invokePreviewCallback(frame);
		shadowOf(c).invokePreviewCallback(frame);
		File[] after = MainActivity.PicDir().listFiles();
		// Exactly one new file must come of the two frames.
		assertEquals(before.length + 1, after.length);
		// Sorted by path. IMG names carry the time, so the newest photo's name sorts after the
		// older ones.
		Arrays.sort(after);
		return BitmapFactory.decodeFile(after[after.length - 1].getPath()).getPixel(40, 70);
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
