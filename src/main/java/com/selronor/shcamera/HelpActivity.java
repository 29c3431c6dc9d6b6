/*
 * Shows a help web page chosen by a number kept in the "help" preferences, then returns to
 * MainActivity. The close button posts irun with a 500 ms delay, and Back cancels it, so pressing
 * Back within that delay stops the switch to MainActivity. The checkbox decides which page the
 * next launch loads.
 */
package com.selronor.shcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Locale;

/**
 * 탈모방에 대한 업데이트 소개를 위한 엑티비티
 */
public class HelpActivity extends Activity {
	private Handler h;
	SharedPreferences mSettings;
	int helpNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		mSettings = getSharedPreferences("help", MODE_PRIVATE);
		// 0 when the key has never been written.
		helpNumber = mSettings.getInt("version", 0);

		h = new Handler();

		
		Locale locale = Resources.getSystem().getConfiguration().locale;
		
		WebView v = (WebView)findViewById(R.id.webView1);
		// The page number and the system language form the request, e.g. page 2 with hl=ko.
		v.loadUrl("https://appserver.example/m/help"+helpNumber+".php?hl="+locale.getLanguage());

		Button b = (Button) findViewById(R.id.buttonClose);

		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				h.postDelayed(irun, 500);
			}
		});
		final CheckBox c = (CheckBox) findViewById(R.id.checkBox1);
		c.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Checking stores helpNumber + 1 so the next launch loads the following page;
				// unchecking stores the current number again. helpNumber itself never changes
				// here, so repeated toggling can never go past one step ahead.
				if(c.isChecked()){
					Editor editor = mSettings.edit();
					editor.putInt("version", helpNumber+1);
					editor.commit();

				} else {
					Editor editor = mSettings.edit();
					editor.putInt("version", helpNumber);
					editor.commit();
				}
			}
		});
	}

	Runnable irun = new Runnable() {
		public void run() {
			Intent i = new Intent(HelpActivity.this, MainActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes a still-pending irun so a close tap followed quickly by Back does not reopen
		// MainActivity.
		h.removeCallbacks(irun);

	}
}
