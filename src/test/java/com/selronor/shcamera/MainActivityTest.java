/*
 * Robolectric tests for the main screen on a 720x1280 dp display. newProcess resets static app
 * state before each test. PictureCamera replaces the camera's takePicture so that it hands back a
 * chosen JPEG at once. The tests go from help to main with the service running, check the grid's
 * filtering, dates, rotation and rotated viewer copy, and follow a shot through the saved face
 * box, the crops and the comparison. They also check that settings reach SService's floating
 * windows and survive a new activity.
 */
package com.selronor.shcamera;

import static com.selronor.shcamera.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.format.Time;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp")
public class MainActivityTest {
	SharedPreferences prefs = app().getSharedPreferences(SService.PREFS_NAME, 0);

	/** The front camera hands the picture that a test gives it. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Static so a test can set it before clicking, since Robolectric creates the shadow
		 * instance itself.
		 */
		static byte[] picture;
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Calls the JPEG callback synchronously, so onPictureTaken finishes inside
			// performClick.
			jpeg.onPictureTaken(picture, camera);
		}
	}

	@Before
	public void setUp() {
		// SService and others keep static fields between tests, so each test starts from the
		// values newProcess sets.
		newProcess();
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The photos tab's grid cells. */
	static GridView photos(Activity main) {
		main.findViewById(R.id.radioPhotos).performClick();
		// Running the looper lets the grid lay out its cells, so that getChildAt returns views.
		idle(100);
		return (GridView) main.findViewById(R.id.gridView1);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Bitmap image(View v, int id) {
		return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void closeOnTheHelpPageOpensTheMainScreenWhichStartsTheService() throws Exception {
		Activity help = Start.launch();
		help.findViewById(R.id.buttonClose).performClick();
		idle(500);
		MainActivity main = Start.next(help, MainActivity.class);
		assertTrue(MainActivity.PicDir().isDirectory());
		Start.service(main);
		assertTrue(SService.mOnWorking);
		assertEquals(View.VISIBLE, main.findViewById(R.id.surfaceView1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tabPhotos).getVisibility());
		main.findViewById(R.id.radioSettings).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.tabCamera).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabSettings).getVisibility());
	}

	@Test
	public void photosShowWithTheirDatesAndATapHandsAViewerTheRotatedCopy() throws Exception {
		photo("IMG261201093000.jpg", 400, 300, Color.BLUE, "6");
		// No IMG prefix, so the grid leaves it out and holds one cell.
		photo("20261201T093100.jpg", 400, 300, Color.BLUE, null);
		GridView grid = photos(main());
		assertEquals(1, grid.getCount());
		View cell = grid.getChildAt(0);
		assertEquals("IMG261201093000.jpg", text(cell, R.id.textView1));
		assertEquals("26/12/01", text(cell, R.id.textView2));
		// EXIF orientation "6" is shown as a 90 degree view rotation.
		assertEquals(90, cell.findViewById(R.id.imageView1).getRotation(), 0);
		cell.performClick();
		Intent view = shadowOf(app()).getNextStartedActivity();
		File copy = new File(MainActivity.PicDir(), "temp.jp_");
		assertEquals(Uri.fromFile(copy), view.getData());
		Bitmap b = BitmapFactory.decodeFile(copy.getPath());
		assertEquals(300, b.getWidth());
		// The viewer copy is rotated, so a 400x300 photo becomes 300 wide and 400 high.
		assertEquals(400, b.getHeight());
	}

	@Test
	@Config(shadows = PictureCamera.class)
	public void aShotSavesThePhotoWithItsFaceForTheCropsAndTheDate() throws Exception {
		// Reporting one detectable face makes surfaceChanged start face detection.
		frontCamera().set("max-num-detected-faces-hw", "1");
		MainActivity main = main();
		surface((SurfaceView) main.findViewById(R.id.surfaceView1));
		face(((MainActivity.PlaceholderFragment2) main.getFragmentManager().findFragmentById(R.id.tabCamera)).mCamera);
		View overlay = main.findViewById(R.id.overlay);
		// The overlay marks the face area with alpha 50.
		assertEquals(50, Color.alpha(draw(overlay).getPixel(overlay.getWidth() / 2, overlay.getHeight() / 4)));

		PictureCamera.picture = jpeg(400, 300, Color.RED);
		main.findViewById(R.id.buttonShot).performClick();
		Time t = new Time();
		t.setToNow();
		String name = "IMG" + t.format("%y%m%d%H%M%S") + ".jpg";
		assertEquals(t.toMillis(true), prefs.getLong("lastPicDate", 0));
		// Same numbers as the mapping in onPictureTaken: (-500,-500,500,500) on 400x300 gives
		// (100,75,300,225).
		assertEquals(new Rect(100, 75, 300, 225), MainActivity.PlaceholderFragment2.LoadFaceRect(name));
		assertEquals("6", new ExifInterface(new File(MainActivity.PicDir(), name).getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		// Moving the clock a second gives the second shot a different file name.
		idle(1000);
		main.findViewById(R.id.buttonShot).performClick();

		GridView grid = photos(main);
		((Switch) main.findViewById(R.id.switchHair)).setChecked(true);
		idle(100);
		assertEquals(2, grid.getCount());
		assertEquals(name, text(grid.getChildAt(0), R.id.textView1));
		assertEquals(t.format("%y/%m/%d"), text(grid.getChildAt(0), R.id.textView2));
		// With the hair switch on, the cell shows the crop, whose width is 300 - 100 = 200.
		assertEquals(200, image(grid.getChildAt(0), R.id.imageView1).getWidth());
		grid.getChildAt(0).findViewById(R.id.checkBox1).performClick();
		// A cell built again from scratch is still checked, so the check state lives in the
		// adapter rather than the views.
		assertTrue(((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBox1)).isChecked());
		grid.getChildAt(1).findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.buttonCompare).performClick();
		CompareActivity compare = Start.next(main, CompareActivity.class);
		compare.findViewById(R.id.buttonOk).performClick();
		// Both compared images are cropped to the face height, 225 - 75 = 150.
		assertEquals(150, image(compare.getWindow().getDecorView(), R.id.ImageView01).getHeight());
		assertEquals(150, image(compare.getWindow().getDecorView(), R.id.ImageView02).getHeight());
	}

	@Test
	public void settingsStoreWhatTheServiceReadsAndShowItAgain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.example.maps";
		maps.activityInfo.name = "com.example.maps.Main";
		maps.nonLocalizedLabel = "Maps";
		// Registers one launcher app so the app spinner lists it after "None".
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, maps);
		onTop("com.example.maps");
		// JPEG preview frames let the snapshot decode the frame as a picture.
		frontCamera().setPreviewFormat(ImageFormat.JPEG);

		MainActivity main = main();
		Start.service(main);
		main.findViewById(R.id.radioSettings).performClick();
		Spinner apps = (Spinner) main.findViewById(R.id.spinnerApp);
		// The default "empty" is index 0, shown as "None".
		assertEquals("None", apps.getSelectedItem());
		for (int i = 0; i < apps.getCount(); i++)
			if ("Maps".equals(apps.getItemAtPosition(i)))
				apps.setSelection(i);
		idle(4000);
		// After the service's wait, its second floating view has the starting size of 360 set by
		// newProcess.
		assertEquals(360, windows().get(1).getLayoutParams().width);
		((Spinner) main.findViewById(R.id.spinnerMode)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerLayout)).setSelection(4);
		idle(0);
		// Mirror mode 1 resizes the window to 720, and layout entry 4 is stored as "CENTER".
		assertEquals(720, windows().get(1).getLayoutParams().width);
		assertEquals("CENTER", prefs.getString("layoutType", ""));

		CheckBox shot = (CheckBox) main.findViewById(R.id.settingsList).findViewWithTag("quickScreenShot");
		assertFalse(shot.isChecked());
		shot.performClick();
		surface((SurfaceView) windows().get(0));
		// Pixel (40,70) lies under the watermark, which is dark because the unpaid flag stays
		// false.
		assertTrue(Color.red(snapshot((Camera) ReflectionHelpers.getStaticField(SService.class, "mCamera"))) < 40);

		main = main();
		// A fresh activity reads the stored values back: mode index 1 is "Miss" and the check box
		// is ticked.
		assertEquals("Miss", ((Spinner) main.findViewById(R.id.spinnerMode)).getSelectedItem());
		assertTrue(((CheckBox) main.findViewById(R.id.settingsList).findViewWithTag("quickScreenShot")).isChecked());
	}
}
