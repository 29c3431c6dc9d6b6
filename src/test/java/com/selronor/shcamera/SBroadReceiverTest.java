/*
 * Tests SBroadReceiver. After boot the service starts unless "startup" is false. When the screen
 * comes on, a reminder appears only when the last photo is more than "period" days old, 10 days by
 * default. Either answer moves lastPicDate to one day short of the period: 10 days gives now - 9
 * days and period 3 gives now - 2 days. YES also opens the main screen.
 */
package com.selronor.shcamera;

import static com.selronor.shcamera.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SBroadReceiverTest {
	static final long DAY = 24 * 60 * 60 * 1000L;
	SharedPreferences prefs = app().getSharedPreferences(SService.PREFS_NAME, 0);

	@Before
	public void setUp() {
		newProcess();
	}

	@Test
	public void bootStartsTheServiceUnlessStartupIsOff() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		prefs.edit().putBoolean("startup", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/** The screen comes on with the last photo taken the given days ago (0: none); returns the reminder shown. */
	AlertDialog screenOnAfter(long now, long age) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		if (age != 0)
			prefs.edit().putLong("lastPicDate", now - age).commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing with the dialog seen before the broadcast keeps an earlier reminder from
		// counting as a new one.
		return d != before && d.isShowing() ? d : null;
	}

	@Test
	public void theReminderComesPeriodDaysAfterTheLastPhotoAndYesOpensTheMainScreen() {
		Robolectric.buildService(SService.class).create();
		Time t = new Time();
		t.setToNow();
		long now = t.toMillis(true);
		// Age 0 writes no date at all, and no reminder is expected.
		assertNull(screenOnAfter(now, 0));
		// Exactly 10 days gives no reminder, while 10 days plus one millisecond gives one, so the
		// age must exceed the period.
		assertNull(screenOnAfter(now, 10 * DAY));
		screenOnAfter(now, 10 * DAY + 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(now - 9 * DAY, prefs.getLong("lastPicDate", 0));
		assertNull(shadowOf(app()).getNextStartedActivity());
		prefs.edit().putInt("period", 3).commit();
		screenOnAfter(now, 4 * DAY).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(now - 2 * DAY, prefs.getLong("lastPicDate", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
