/*
 * Robolectric tests for the comparison flow, driving CompareActivity with OK and Close presses.
 * press clicks one button per step and runs the main looper after each click, so posted work
 * finishes before the next step. mail confirms the latest contact dialog and unwraps the mail that
 * was handed to the chooser. The tests cover choosing photos from the grid, how the number of OK
 * presses picks the result text and the contact offer, and reading the contact list from a local
 * server folder.
 */
package com.selronor.shcamera;

import static com.selronor.shcamera.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompareActivityTest {

	/** Presses the buttons in turn (true: OK, false: Close). */
	static void press(CompareActivity c, boolean... ok) {
		for (boolean b : ok) {
			c.findViewById(b ? R.id.buttonOk : R.id.buttonClose).performClick();
			idle(0);
		}
	}

	/** YES in the contact dialog; returns the mail handed to the chooser. */
	static Intent mail() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// The chooser intent carries the real mail in EXTRA_INTENT.
		return shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void twoCheckedPhotosAreComparedAndTheDoctorIsMailedTheLineImage() throws Exception {
		// Name order makes the red photo index 0 (old) and the blue one index 1 (new and line).
		photo("IMG260101120000.jpg", 40, 30, Color.RED, null);
		String line = photo("IMG261201120000.jpg", 40, 30, Color.BLUE, null);
		MainActivity main = MainActivityTest.main();
		GridView grid = MainActivityTest.photos(main);
		// With only the second cell checked, compare must toast and start nothing.
		grid.getChildAt(1).findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.buttonCompare).performClick();
		assertEquals(main.getString(R.string.check_two), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		grid.getChildAt(0).findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.buttonCompare).performClick();
		CompareActivity c = Start.next(main, CompareActivity.class);
		View screen = c.getWindow().getDecorView();

		press(c, true);
		((Switch) c.findViewById(R.id.switchStudio)).setChecked(true);
		// Colors are compared as plain numbers within 0x0a0a0a, which absorbs small JPEG error at
		// the centre pixel of the 40x30 images.
		assertEquals(Color.RED, MainActivityTest.image(screen, R.id.ImageView01).getPixel(20, 15), 0x0a0a0a);
		assertEquals(Color.BLUE, MainActivityTest.image(screen, R.id.ImageView02).getPixel(20, 15), 0x0a0a0a);
		((SeekBar) c.findViewById(R.id.seekBar1)).setProgress(30);
		assertEquals(0.7f, c.findViewById(R.id.ImageView01).getAlpha(), 0.001f);
		assertEquals(0.3f, c.findViewById(R.id.ImageView02).getAlpha(), 0.001f);
		press(c, true);
		assertEquals(Color.BLUE, MainActivityTest.image(screen, R.id.imageViewLine).getPixel(20, 15), 0x0a0a0a);
		// The third and fourth OK presses end the flow with result_text3, finish the activity and
		// offer the contact dialog.
		press(c, true, true);
		assertEquals(c.getString(R.string.result_text3), ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
		Intent mail = mail();
		assertArrayEquals(new String[] { "doctor@stub.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The attachment is the line image, which is the newer photo.
		assertEquals(Collections.singletonList(Uri.fromFile(new File(line))), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals(c.getString(R.string.result_text5), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyOkRaisesTheCountThatPicksTheResultAndTheContactOffer() {
		CompareActivity c = Robolectric.buildActivity(CompareActivity.class).setup().get();
		press(c, false);
		assertTrue(c.isFinishing());
		c = Robolectric.buildActivity(CompareActivity.class).setup().get();
		// One OK followed by Closes gives result_text1 and no dialog; two OKs give result_text2
		// and show the dialog.
		press(c, true, false, false, false);
		assertEquals(c.getString(R.string.result_text1), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		c = Robolectric.buildActivity(CompareActivity.class).setup().get();
		press(c, true, true, false, false);
		assertEquals(c.getString(R.string.result_text2), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aMissingOldPhotoAndAnEmptyFirstLineOnTheServerStillMailTheDefaultAddress() throws Exception {
		File root = Files.createTempDirectory("appserver").toFile();
		new File(root, "m").mkdir();
		// The list's first line is empty, so the test expects the default address rather than the
		// second line.
		Files.write(new File(root, "m/contactlist.php").toPath(), "\nother@clinic.example\n".getBytes());
		// Points the server root at the temporary folder; the finally block clears it again so
		// later tests use the default.
		System.setProperty("appserver.root", root.getPath());
		try {
			String p = photo("IMG261201120000.jpg", 40, 30, Color.BLUE, null);
			// The old path names a file that does not exist, yet the flow must still run to the
			// mail.
			Intent i = new Intent().putExtra("purpose", "compare").putExtra("old", root + "/n/old.jpg").putExtra("new", p).putExtra("line", p);
			CompareActivity c = Robolectric.buildActivity(CompareActivity.class, i).setup().get();
			press(c, true, true, true, true);
			assertArrayEquals(new String[] { "doctor@clinic.example" }, mail().getStringArrayExtra(Intent.EXTRA_EMAIL));
		} finally {
			System.clearProperty("appserver.root");
		}
	}
}
