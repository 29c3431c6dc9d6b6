/*
 * Reacts to system broadcasts. On boot it starts SService unless the "startup" preference is
 * false, which it defaults to true. Screen-on and screen-off events update the static onScreen
 * flag and a rapid-toggle counter. Screen-on also calls SService.RunTask and shows a reminder
 * dialog once more than the configured number of days has passed since lastPicDate.
 * Configuration-change and close-system-dialog events do nothing.
 */
package com.selronor.shcamera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

/**
 * 시스템 리시버. 
 * 이 리시버는 시스템 이벤트를 감지하여 화면이 오프되거나 켜지는 등의 이벤트를 구분하는데 사용합니다.
 * 전원이 껏다가 켜질때 자동으로 탈모방 서비스를 시작하기 위해서 <br/>
 * AndroidManifest.xml 파일에 android.intent.action.BOOT_COMPLETED 이벤트를 등록하여야 합니다.
 * @see Intent.ACTION_SCREEN_ON
 * @see Intent.ACTION_SCREEN_OFF
 * @see Intent.ACTION_CONFIGURATION_CHANGED
 * @see Intent.ACTION_CLOSE_SYSTEM_DIALOGS
 * @see Intent.ACTION_BOOT_COMPLETED
 */
public class SBroadReceiver extends BroadcastReceiver {
    public static final String PREFS_DIR = "Cubesugar";
    public static final String PREFS_NAME = "shcameraPrefsFile";	
    
    /**
     * Holds the context of the latest broadcast so the reminder's YES handler can start
     * MainActivity.
     */
    static Context mContext;
    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
    static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    public static boolean onScreen = true;

	public static void FLOG(String text){
	}
	
	static int screenCount=0;
	static long preCountTime = 0;

	/**
	 * 짧은시간내에 화면이 켜지거나 꺼진 횟수를 돌려줍니다.
	 * @return 카운트 갯수
	 */
	private static int ScreenClickNum(){	
		return screenCount;
	}

	/**
	 * 이전 화면 이벤트로부터 1.5초 이내이면 카운트를 더하고, 아니면 카운트를 초기화합니다.
	 */
	private void _addCount(){
		long now = System.currentTimeMillis();
		// Events 1000 ms apart count up, e.g. 0, 1, 2; a gap of 1500 ms or more resets the count
		// to 0. The first event also resets it, because preCountTime starts at 0.
		if(now - preCountTime < 1500){	
			screenCount++; 
		} else {
			screenCount=0; 
		}
		preCountTime = now;
		return;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BOOTSVC", "Intent received");
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
		Boolean startup = settings.getBoolean("startup", true);
		
		mContext = context;

		FLOG("received ->" + intent.getAction());

		if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			FLOG("ACTION_BOOT_COMPLETED");
			if(startup) context.startService(new Intent(context, SService.class));
		} else if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			onScreen = true;
			_addCount();
			SService.RunTask();
				Time t = new Time();
				t.setToNow();
				long past = settings.getLong("lastPicDate", 0);
				// The reminder period is in days, 10 by default.
				int period = settings.getInt("period", 10);
				// A lastPicDate of 0 means no photo has been taken yet, so no reminder is shown.
				if (past != 0) {
					long now = t.toMillis(true);
					FLOG("ACTION_SCREEN_ON:" + now + "-" + past + "-" + period);
					// With period 10 the threshold is 864,000,000 ms, so the dialog shows only
					// once more than ten days have passed.
					if (now - past > (1000L * 60 * 60 * 24 * period)) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								context)
								.setTitle("ManHair")
								.setMessage(
										"Today is hair checking day, Do you like it Now? (Browse to ManHair)")
								.setPositiveButton("YES",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences.Editor editor = settings.edit();
												// Both answers set lastPicDate to period - 1 days
												// before now, e.g. 9 days back for period 10, so the
												// reminder comes due again one day later.
												editor.putLong("lastPicDate", now - (1000L * 60* 60 * 24 * (period-1)));
												editor.commit();											
												
												Intent ii = new Intent(
														mContext,
														MainActivity.class);
												// Needed because the activity is started from a
												// receiver context rather than from an activity.
												ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

												mContext.startActivity(ii);
											}
										})

								.setNegativeButton("NO(Tomorrow)",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences.Editor editor = settings.edit();
												editor.putLong("lastPicDate", now - (1000L * 60* 60 * 24 * (period-1)));											
												editor.commit();												
											}
										}).create();
						// The receiver has no activity window, so the dialog is given the system
						// alert window type to be displayed.
						alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alertDialog.show();

					}
				}
		} else {
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				onScreen = false;
				_addCount();
			} else if(intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {

			} else {
				if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {		
				
				}
			}
		}

	}
}
