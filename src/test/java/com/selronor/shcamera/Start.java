package com.selronor.shcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): the manifest's launcher in Robolectric, Close on the help page, the
 * main screen and the service it starts. Prints the help page's URL and each screen's views and
 * saves each screen as target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Starts the launcher activity as the system does and returns it. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, so the test follows any change of
		// launcher.
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Creates the activity that a has started, as the system does. */
	static <T extends Activity> T next(Activity a, Class<T> c) {
		// Takes the recorded start intent off the queue; a second call sees the next one.
		return Robolectric.buildActivity(c, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** Creates the service that a has started, as the system does. */
	static SService service(Activity a) {
		// The started service is recorded on the application, so it is read from there.
		return Robolectric.buildService(SService.class, shadowOf(a.getApplication()).getNextStartedService()).create().get();
	}

	@Test
	public void start() throws Exception {
		Activity help = launch();
		System.out.println("help page: " + shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
		show(help, "help");
		help.findViewById(R.id.buttonClose).performClick();
		// Lets the work that Close posts to the main looper run before the next activity is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		MainActivity main = next(help, MainActivity.class);
		service(main);
		System.out.println("SService running: " + SService.mOnWorking);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).performClick();
			show(main, "main-" + ((TextView) tabs.getChildAt(i)).getText());
		}
	}

	static void show(Activity a, String screen) throws IOException {
		View root = a.getWindow().getDecorView();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("== " + screen);
		print(root, "");
		// Idle comes first so the root has been laid out; a width or height of 0 makes
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Drawn a second time after more idle so that work posted by the first draw shows in the
		// image.
		root.draw(new Canvas(b));
		// The target folder must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/" + screen + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void print(View v, String indent) {
		// Invisible and gone views are left out together with their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids above 0 are looked up; View.NO_ID is -1.
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
