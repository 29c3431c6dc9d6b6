/*
 * Runs a four-screen photo comparison in which onCreate binds the shared onOk and onClose
 * listeners, and each press swaps the layout according to the step counter and then advances it.
 * Because every setContentView builds new buttons, both listeners re-attach themselves after each
 * press. The first screen's Ok press calls _Step1, which overlays the old and new photos that
 * _loadPictures decodes, with a slider cross-fading between them. _Step2 shows the line image, and
 * the fourth press calls _Result, which reports baldPoint. Only Ok presses after the first raise
 * baldPoint, so it ends between 0 and 3.
 */
package com.selronor.shcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 두장의 사진을 동시에 보여주는 엑티비티입니다.
 * 사용자가 단계별로 사진을 비교하여 탈모 진행 여부를 확인합니다.
 */
public class CompareActivity extends Activity {
	private Handler h;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_compare);


		Button bt = (Button) findViewById(R.id.buttonOk);
		
		// Application context kept for _Result, whose dialog and toasts use it rather than the
		// activity.
		mCon=getApplicationContext();

		onOk = new View.OnClickListener() {
			public void onClick(View v) {

				// Trace: Ok on step 0 opens the overlay screen and resets baldPoint; Ok on steps
				// 1, 2 and 3 each add one, so four Ok presses reach _Result with baldPoint 3.
				switch (step) {
				case 0:
					setContentView(R.layout.activity_compare2);
					_Step1();
					baldPoint = 0;
					break;
				case 1:
					baldPoint++;
					setContentView(R.layout.activity_compare3);
					_Step2();
					break;
				case 2:
					baldPoint++;
					setContentView(R.layout.activity_compare4);
					break;
				case 3:
					baldPoint++;
					_Result(mCon);
					break;

				}
				// findViewById returns null when the current layout lacks that button, so each
				// binding is skipped rather than failing; on step 3 the layout is unchanged and
				// the same buttons are re-bound.
				Button bt = (Button) findViewById(R.id.buttonOk);
				if (bt != null)
					bt.setOnClickListener(onOk);

				bt = (Button) findViewById(R.id.buttonClose);
				if (bt != null)
					bt.setOnClickListener(onClose);

				// After the fourth press step becomes 4 and the activity finishes, right after
				// _Result has shown its toast and any dialog.
				step++;
				if(step>3){
					finish();
				}
			}
		};
		bt.setOnClickListener(onOk);

		bt = (Button) findViewById(R.id.buttonClose);

		onClose = new View.OnClickListener() {
			public void onClick(View v) {

				// Follows the same layout sequence as onOk but leaves baldPoint unchanged, except
				// that on the first screen it closes the activity instead.
				switch (step) {
				case 0:
					finish();
					break;
				case 1:
					setContentView(R.layout.activity_compare3);
					_Step2();
					break;
				case 2:
					setContentView(R.layout.activity_compare4);
					break;
				case 3:
					_Result(mCon);
					break;

				}

				Button bt = (Button) findViewById(R.id.buttonOk);
				if (bt != null)
					bt.setOnClickListener(onOk);

				bt = (Button) findViewById(R.id.buttonClose);
				if (bt != null)
					bt.setOnClickListener(onClose);

				step++;
				if(step>3)
					finish();
			}
		};
		bt.setOnClickListener(onClose);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	ImageView iView = null;
	ImageView iView2 = null;
	/**
	 * Set by _Step1 from the intent extras and kept so the studio switch can reload the same pair.
	 */
	String oldpath, newpath;
	/**
	 * False crops each photo to its stored face rectangle at full resolution; true shows the whole
	 * photo, downsampled when wide.
	 */
	boolean fullPhoto = false;
	/**
	 * 두 사진을 메모리에 로드처리합니다. 알파값을 조절하여 두사진 비교가 가능토록 해줍니다.
	 * 전체 사진 모드에서는 가로 720 픽셀을 넘는 경우 줄여서 로드됩니다.
	 * @param oldpath 탈모전 사진
	 * @param newpath 탈모후 사진
	 * @return 정상이면 true, 로드할수 없는경우 false
	 */
	boolean _loadPictures(String oldpath, String newpath) {

		iView = (ImageView) findViewById(R.id.ImageView01);

		// A bounds-only decode fills outWidth without allocating pixels, so the sample size can be
		// chosen before the real decode.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(oldpath, options);

		options.inJustDecodeBounds = false;

		if (options.outWidth > 720) {
			// Example: a 2000-pixel-wide old photo gives 2000 / 720 + 1 = 3, while 720 or less
			// keeps full size; these options, sized from the old photo only, are reused for the
			// new photo below.
			options.inSampleSize = options.outWidth / 720 + 1;
		}
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(oldpath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the ExifInterface constructor threw, exif is still null here and the image is not
		// rotated.
		String es = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
		// Maps the EXIF orientation codes 3, 6 and 8 to 180, 90 and 270 degrees; a missing or
		// other code leaves 0, and the rotation is applied to the view, not the bitmap.
		int rot = 0;

		if ("3".equals(es))
			rot = 180;
		else if ("6".equals(es))
			rot = 90;
		else if ("8".equals(es))
			rot = 270;

		if (!fullPhoto) {

			// Crop mode decodes without the sample options, so the face rectangle's pixel
			// coordinates match the bitmap.
			Bitmap bmp = BitmapFactory.decodeFile(oldpath);
			if (bmp == null)
				return false;
			// The face rectangle is looked up by the bare file name after the last separator; no
			// rectangle means false, before this view is changed.
			int pos = oldpath.lastIndexOf(File.separator);
			Rect r = MainActivity.PlaceholderFragment2.LoadFaceRect(oldpath.substring(pos + 1));
			if (r == null)
				return false;
			// Width and height come from the rectangle's edges, e.g. left 100 and right 400 give a
			// width of 300.
			bmp = Bitmap.createBitmap(bmp, r.left, r.top, r.right - r.left,
					r.bottom - r.top);
			iView.setImageBitmap(bmp);
		} else {

			iView.setImageBitmap(BitmapFactory.decodeFile(oldpath, options));
		}
		// The old photo starts fully opaque and the new one transparent, matching slider position
		// 0.
		iView.setAlpha(1.0f);
		
		iView.setRotation(rot);
	

		iView2 = (ImageView) findViewById(R.id.ImageView02);
		try {
			exif = new ExifInterface(newpath);
		} catch (IOException e) {
			exif = null;
			e.printStackTrace();
		}
		es = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
		rot = 0;

		if ("3".equals(es))
			rot = 180;
		else if ("6".equals(es))
			rot = 90;
		else if ("8".equals(es))
			rot = 270;
		if (!fullPhoto) {

			Bitmap bmp = BitmapFactory.decodeFile(newpath);
			// A failure here returns false after the first view has already been updated.
			if (bmp == null)
				return false;
			int pos = newpath.lastIndexOf(File.separator);
			Rect r = MainActivity.PlaceholderFragment2.LoadFaceRect(newpath.substring(pos + 1));
			if (r == null)
				return false;
			bmp = Bitmap.createBitmap(bmp, r.left, r.top, r.right - r.left,
					r.bottom - r.top);
			iView2.setImageBitmap(bmp);
		} else {

			// Decoded with the options sized from the old photo's width.
			iView2.setImageBitmap(BitmapFactory.decodeFile(newpath, options));
		}
		iView2.setAlpha(0.f);
		iView2.setRotation(rot);
	

		return true;
	}
	View.OnClickListener onOk, onClose;
	Context mCon;
	/**
	 * 분석후 탈모정도를 유저에게 알려주고, 상담이 필요한경우 담당의사와 상담을 시도 할 수 있는 화면입니다.
	 * @param c 안드로이드 시스템에서 사용되는 일종의 실행 컨텍스트. 상담 다이얼로그를 보여줄때 사용됩니다.
	 */
	void _Result(Context c){

		
		// A baldPoint of 0 gives only the first message; 1 gives the second, 2 or more the third,
		// and every nonzero score goes on to the contact dialog.
		if(baldPoint==0){
			Toast toast = Toast.makeText(this, 
					getString(R.string.result_text1), Toast.LENGTH_LONG);
			toast.show();			
		} else {
			if(baldPoint==1){
				Toast toast = Toast.makeText(this, 
						getString(R.string.result_text2), Toast.LENGTH_LONG);
				toast.show();						
			} else {
				Toast toast = Toast.makeText(this, 
						getString(R.string.result_text3), Toast.LENGTH_LONG);
				toast.show();		
			}
			
			// Android allows no network access on the UI thread, so the contact list is fetched on
			// a thread of its own, and YES waits for it.
			final Thread fetch = new Thread(new Runnable() {
				public void run() {
					URL url = null;
					try {
						url = new URL("https://appserver.example/m/contactlist.php");
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}

					InputStream is;
					// If the fetch fails or the first line is blank, the default address is used.
					try {
						is = url.openConnection().getInputStream();

						InputStreamReader inputreader;
						inputreader = new InputStreamReader(is, "EUC-KR");
						BufferedReader buffreader = new BufferedReader(inputreader);
						try {
							// Only the first line of the response is read, decoded as EUC-KR, into
							// the shared cline field.
							cline = buffreader.readLine();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							buffreader.close();
						}
					} catch (IOException e1) {
				
						e1.printStackTrace();
					}
					// 첫 줄만 상담 주소로 사용하고, 없으면 기본 주소를 사용합니다.
					if (cline == null || cline.isEmpty()) {
						cline = "doctor@clinic.example";
					}
				}
			});
			fetch.start();

			// The dialog is built on the context passed in, which onCreate's listeners supply as
			// the application context.
			AlertDialog alertDialog = new AlertDialog.Builder(c)
			.setTitle("Contact to Doctor")
			.setMessage(R.string.result_text4)
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						// If the wait is interrupted, the mail is composed with whatever cline
						// holds at that moment.
						fetch.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// ACTION_SEND_MULTIPLE carries a list of file URIs in EXTRA_STREAM; the list
					// holds only the line image path that _Step2 stored.
					Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);

					email.setType("text/plain");
					email.putExtra(Intent.EXTRA_EMAIL, new String[] { cline });
					email.putExtra(Intent.EXTRA_SUBJECT, "ManHair");
					email.putExtra(Intent.EXTRA_TEXT,
							"[탈모진행 무료 상담 요청합니다.] 회신 받을 연락처(전화번호, 카카오톡 아이디 등)를 꼭 적어주세요. 상담내용을 추가하시려면 다음줄에 작성하세요");

					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(linepath);

					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < fileList.size(); i++) {
						File fileIn = new File(fileList.get(i));
						Uri u = Uri.fromFile(fileIn);
						uris.add(u);
					}

					email.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							uris);
					startActivity(Intent.createChooser(email, "Send mail..."));
					
					
					Toast toast1 = Toast.makeText(mCon, 
							getString(R.string.result_text5), Toast.LENGTH_LONG);
					toast1.show();			

				}

			})

			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				// NO only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			// A dialog built on a non-activity context has no window token, so it is given the
			// system alert window type.
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertDialog.show();
			
		
		}
		
	}
	/**
	 * Written by the fetch thread and read on the UI thread only after join.
	 */
	String cline;
	/**
	 * 라인 이미지를 불러와 화면에 보여주는 단계입니다.
	 */
	void _Step2(){
		// The line image is shown only when the extras say purpose "compare"; otherwise the view
		// keeps its layout content and linepath stays unset.
		Bundle b = getIntent().getExtras();

		if (b != null) {

			String p = b.getString("purpose");
			if (p == null)
				return;
			if (p.equals("compare")) {
				linepath = b.getString("line");

				Bitmap bmp = BitmapFactory.decodeFile(linepath);
				if (bmp == null)
					return;
				ImageView v = (ImageView) findViewById(R.id.imageViewLine);
				if (v != null)
					v.setImageBitmap(bmp);

			}
		}		
	}
	String linepath;
	/**
	 * Counts button presses from 0; it reaches 4 on the fourth press, which ends the activity.
	 */
	int step = 0;
	int baldPoint=0;
	/**
	 * 두 사진을 겹쳐 보여주고, 슬라이더로 투명도를 바꿔 사용자가 직접 비교하도록 하는 단계입니다.
	 */
	void _Step1() {

		Switch sw = (Switch) findViewById(R.id.switchStudio);
		// The mode starts from the switch's state in the inflated layout.
		fullPhoto = sw.isChecked();

		sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fullPhoto = isChecked;
				if (iView != null)
					iView.invalidate();
				if (iView2 != null)
					iView2.invalidate();
				_loadPictures(oldpath, newpath);
				// The reload starts the alphas at 1 and 0 again, so the slider goes back to 0.
				((SeekBar) findViewById(R.id.seekBar1)).setProgress(0);
			}
		});

		SeekBar s = (SeekBar) findViewById(R.id.seekBar1);
		// Progress p sets the old photo's alpha to 1 - p/100 and the new one's to p/100; at 30
		// they are 0.7 and 0.3.
		s.setMax(100);
		s.setProgress(0);
		s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = 0;

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
				if (iView != null) {

					iView.setAlpha(1-progress / 100.f);
					iView.invalidate();
				}
				if (iView2 != null) {

					iView2.setAlpha(progress / 100.f);
					iView2.invalidate();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The photo paths come from the "old" and "new" extras, and only when purpose is
		// "compare".
		Bundle b = getIntent().getExtras();

		if (b != null) {

			String p = b.getString("purpose");
			if (p == null)
				return;
			if (p.equals("compare")) {
				oldpath = b.getString("old");
				newpath = b.getString("new");
				_loadPictures(oldpath, newpath);

			}
		}
	}

}
