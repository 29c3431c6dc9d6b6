/*
 * Tests the help screen. Ticking its box stores help version 1 and unticking it stores 0. Close
 * opens the main screen only after a 500 ms delay, and pressing back within that delay cancels it.
 * The next launch loads the help page for the stored version.
 */
package com.selronor.shcamera;

import static com.selronor.shcamera.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	/**
	 * The "help" preferences hold the version that picks the next help page.
	 */
	SharedPreferences help = app().getSharedPreferences("help", 0);

	static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void theCheckedBoxLoadsTheNextPageAndCloseOpensTheMainScreenUnlessBackIsPressed() throws Exception {
		Activity first = Start.launch();
		assertEquals("https://appserver.example/m/help0.php?hl=en", page(first));
		first.findViewById(R.id.checkBox1).performClick();
		assertEquals(1, help.getInt("version", 0));
		first.findViewById(R.id.checkBox1).performClick();
		assertEquals(0, help.getInt("version", 0));
		first.findViewById(R.id.checkBox1).performClick();
		first.findViewById(R.id.buttonClose).performClick();
		// At 499 ms nothing has started yet; the next millisecond reaches the 500 ms delay.
		idle(499);
		assertNull(shadowOf(app()).getNextStartedActivity());
		idle(1);
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		Activity next = Start.launch();
		assertEquals("https://appserver.example/m/help1.php?hl=en", page(next));
		next.findViewById(R.id.buttonClose).performClick();
		// Back before the delay runs out means no main screen is ever started.
		next.onBackPressed();
		idle(1000);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
