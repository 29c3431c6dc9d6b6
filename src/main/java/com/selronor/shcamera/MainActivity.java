/*
 * Builds the three-tab main screen, where the radio group shows one of the camera, photos and
 * settings panels and hides the other two. onCreate first creates the picture folder and starts
 * SService, then binds spinners and check boxes to the preferences file that SService reads.
 * LoadGrid rebuilds the photo grid from the IMG*.jpg files sorted by name; it runs on resume, when
 * the crop switch changes and after each shot. The nested fragment holds the front camera only
 * while its surface exists and keeps the latest detected faces. On a shot it saves the JPEG, an
 * EXIF orientation in portrait, and the first face's pixel rectangle in a ".rect" file beside it,
 * which LoadFaceRect reads back.
 */
package com.selronor.shcamera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 탈모방 메인 화면. 사진 촬영, 사진 목록과 비교, 설정의 세 탭으로 되어 있습니다.
 */
public class MainActivity extends Activity {
	/**
	 * Each LoadGrid replaces this adapter, and the compare button reads check boxes and paths from
	 * whichever adapter is current.
	 */
	SHaGridAdapter mAdapter;
	/**
	 * Opened with SService.PREFS_NAME, so every spinner and check box written here lands in the
	 * file the service reads.
	 */
	SharedPreferences mSettings;

	/**
	 * 사진이 저장되는 폴더 (외부 저장소의 Cubesugar).
	 */
	static File PicDir() {
		// Static so the static LoadFaceRect and the tests can reach the folder without an
		// activity.
		return new File(Environment.getExternalStorageDirectory(), SService.PREFS_DIR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// The folder must exist before LoadGrid lists it and before a shot writes into it.
		PicDir().mkdirs();
		startService(new Intent(this, SService.class));
		mSettings = getSharedPreferences(SService.PREFS_NAME, MODE_PRIVATE);

		// 탭: 고른 라디오 버튼 순서의 화면만 보입니다.
		final int[] parts = { R.id.tabCamera, R.id.tabPhotos, R.id.tabSettings };
		((RadioGroup) findViewById(R.id.tabs)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Pairs the i-th child of the radio group with parts[i], so the radio buttons must
			// stay in the same order as the panels in parts.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < parts.length; i++)
					findViewById(parts[i]).setVisibility(group.getChildAt(i).getId() == checkedId ? View.VISIBLE : View.GONE);
			}
		});

		((Switch) findViewById(R.id.switchHair)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// LoadGrid reads the switch when it builds the new adapter, so rebuilding is how
				// the crop mode takes effect.
				LoadGrid();
			}
		});

		// The first two checked photos are compared: the older one (earlier name) is "old", the
		// newer one is "new" and also the line image.
		findViewById(R.id.buttonCompare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean[] c = mAdapter.getCBox();
				int o = -1, n = -1;
				// The loop stops once n is set, so any later checks are ignored; with boxes 0, 2
				// and 3 checked, o is 0 and n is 2.
				for (int i = 0; i < c.length && n < 0; i++) {
					if (c[i]) {
						if (o < 0) o = i;
						else n = i;
					}
				}
				// Zero or one checked photo leaves n at -1, so only a toast is shown and nothing
				// starts.
				if (n < 0) {
					Toast.makeText(MainActivity.this, R.string.check_two, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent(MainActivity.this, CompareActivity.class);
				i.putExtra("purpose", "compare");
				i.putExtra("old", mAdapter.getPath(o));
				i.putExtra("new", mAdapter.getPath(n));
				i.putExtra("line", mAdapter.getPath(n));
				startActivity(i);
			}
		});

		String[] modes = getResources().getStringArray(R.array.mirror_modes);
		BindSpinner(R.id.spinnerMode, new ImageAndTextAdapter(this, R.layout.option_row, modes,
				getResources().obtainTypedArray(R.array.mirror_icons)), "mirrorMode", modes, "Rider");

		// "empty" is SService's word for no app.
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		// One extra slot holds "none" at index 0, which shifts every launcher app up by one; names
		// and packs stay parallel so a spinner position indexes both.
		String[] names = new String[apps.size() + 1];
		String[] packs = new String[apps.size() + 1];
		names[0] = getString(R.string.none);
		packs[0] = "empty";
		for (int i = 0; i < apps.size(); i++) {
			names[i + 1] = apps.get(i).loadLabel(getPackageManager()).toString();
			packs[i + 1] = apps.get(i).activityInfo.packageName;
		}
		BindSpinner(R.id.spinnerApp, new ImageAndTextAdapter(this, R.layout.option_row, names, packs),
				"packageName", packs, "empty");

		String[] types = getResources().getStringArray(R.array.layout_types);
		BindSpinner(R.id.spinnerLayout, new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types),
				"layoutType", types, "");

		String[] keys = getResources().getStringArray(R.array.check_keys);
		String[] labels = getResources().getStringArray(R.array.check_labels);
		LinearLayout list = (LinearLayout) findViewById(R.id.settingsList);
		for (int i = 0; i < keys.length; i++) {
			final String key = keys[i];
			CheckBox cb = new CheckBox(this);
			cb.setText(labels[i]);
			cb.setTag(key);
			// Only autoActivation, quickHide and startup default to checked; every other key, such
			// as quickScreenShot, defaults to unchecked.
			cb.setChecked(mSettings.getBoolean(key,
					key.equals("autoActivation") || key.equals("quickHide") || key.equals("startup")));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// key is a fresh final per loop pass, so each box writes only its own
					// preference.
					mSettings.edit().putBoolean(key, isChecked).commit();
				}
			});
			list.addView(cb);
		}
	}

	/**
	 * 스피너에 저장된 값을 보여주고, 다른 값을 고르면 values[position]을 key로 저장합니다.
	 */
	void BindSpinner(int id, SpinnerAdapter adapter, final String key, final String[] values, final String def) {
		Spinner s = (Spinner) findViewById(id);
		s.setAdapter(adapter);
		// A stored value missing from values makes indexOf return -1, and Math.max turns that into
		// the first entry.
		s.setSelection(Math.max(0, Arrays.asList(values).indexOf(mSettings.getString(key, def))));
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner reports its initial selection once more after layout; this check
				// stops that from rewriting the value or resizing the service window.
				if (values[position].equals(mSettings.getString(key, def)))
					return;
				mSettings.edit().putString(key, values[position]).commit();
				// Only the mirror mode changes the size of SService's window; in the tests mode 1
				// takes the width from 360 to 720.
				if (key.equals("mirrorMode"))
					SService.ResizeWindow();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume picks up photos taken or removed while the screen was away.
		LoadGrid();
	}

	/**
	 * Cubesugar의 IMG*.jpg 사진으로 그리드를 다시 만듭니다. 이름 순서가 찍은 순서입니다.
	 */
	void LoadGrid() {
		File dir = PicDir();
		String[] names = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// ".rect" side files and the "temp.jp_" copy fail this filter, so only the photos
				// themselves appear.
				return name.startsWith("IMG") && name.endsWith(".jpg");
			}
		});
		// Names are IMG plus yyMMddHHmmss, so name order is shot order; IMG260101120000.jpg sorts
		// before IMG261201120000.jpg.
		Arrays.sort(names);
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++)
			paths[i] = new File(dir, names[i]).getPath();
		mAdapter = new SHaGridAdapter(this, paths, names);
		mAdapter.SetCropMode(((Switch) findViewById(R.id.switchHair)).isChecked());
		((GridView) findViewById(R.id.gridView1)).setAdapter(mAdapter);
	}

	/**
	 * 전면 카메라로 머리 사진을 찍는 탭. 얼굴이 잡히면 SOverayView에 표시하고, 찍을 때 첫 얼굴의
	 * 영역을 사진 옆에 저장합니다 (LoadFaceRect).
	 */
	public static class PlaceholderFragment2 extends Fragment implements SurfaceHolder.Callback,
			Camera.PictureCallback {
		/**
		 * Null until a surface exists or after setPreviewDisplay fails; the shot button and
		 * surfaceChanged both check it.
		 */
		Camera mCamera;
		SOverayView mOverlay;
		/**
		 * The latest faces reported by detection; the shot uses whatever was last seen, which can
		 * be an earlier frame.
		 */
		Camera.Face[] mFaces;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_camera, container, false);
			mOverlay = (SOverayView) v.findViewById(R.id.overlay);
			((SurfaceView) v.findViewById(R.id.surfaceView1)).getHolder().addCallback(this);
			v.findViewById(R.id.buttonShot).setOnClickListener(new View.OnClickListener() {
				public void onClick(View b) {
					if (mCamera != null)
						mCamera.takePicture(null, null, PlaceholderFragment2.this);
				}
			});
			return v;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Camera id 1 is opened when the surface appears and released in surfaceDestroyed, so
			// the camera is held only while the tab's surface exists.
			mCamera = Camera.open(1);
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				mCamera.release();
				mCamera = null;
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (mCamera == null)
				return;
			// Portrait needs a 90 degree turn of the preview.
			mCamera.setDisplayOrientation(Portrait() ? 90 : 0);
			mCamera.startPreview();
			// Face detection starts only when the parameters report at least one detectable face.
			if (mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
				mCamera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
					public void onFaceDetection(Camera.Face[] faces, Camera camera) {
						mFaces = faces;
						mOverlay.SetFaces(faces);
						mOverlay.invalidate();
					}
				});
				mCamera.startFaceDetection();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}

		boolean Portrait() {
			// Any orientation except landscape, including undefined, counts as portrait.
			return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		}

		public void onPictureTaken(byte[] data, Camera camera) {
			Time t = new Time();
			t.setToNow();
			// The time is formatted to the second, so a shot at 09:30:00 on 1 December 2026
			// becomes IMG261201093000.jpg.
			File file = new File(PicDir(), "IMG" + t.format("%y%m%d%H%M%S") + ".jpg");
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
				if (Portrait()) {
					ExifInterface exif = new ExifInterface(file.getPath());
					// EXIF orientation 6 means rotate 90 degrees clockwise to view; it is written
					// only in portrait, where the sensor image lies sideways.
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
					exif.saveAttributes();
				}
				// Face coordinates run from -1000 to 1000 over the picture as the sensor took it.
				if (mFaces != null && mFaces.length > 0) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					// inJustDecodeBounds fills only outWidth and outHeight, without decoding
					// pixels.
					BitmapFactory.decodeByteArray(data, 0, data.length, o);
					Rect f = mFaces[0].rect;
					// Maps -1000..1000 onto the picture size: a face at (-500,-500,500,500) in a
					// 400x300 picture gives (100,75,300,225).
					Rect r = new Rect((f.left + 1000) * o.outWidth / 2000, (f.top + 1000) * o.outHeight / 2000,
							(f.right + 1000) * o.outWidth / 2000, (f.bottom + 1000) * o.outHeight / 2000);
					// intersect clips the box to the picture and returns false when they do not
					// overlap, in which case no ".rect" file is written.
					if (r.intersect(0, 0, o.outWidth, o.outHeight)) {
						FileWriter w = new FileWriter(file.getPath() + ".rect");
						w.write(r.flattenToString());
						w.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The reminder in the broadcast receiver counts days from this value; it is stored
			// even when the file write failed.
			getActivity().getSharedPreferences(SService.PREFS_NAME, MODE_PRIVATE).edit().putLong("lastPicDate", t.toMillis(true)).commit();
			// takePicture stops the preview, so it has to be restarted for further shots.
			camera.startPreview();
			((MainActivity) getActivity()).LoadGrid();
		}

		/**
		 * 사진에서 잘라낼 얼굴 영역 (사진의 픽셀 단위).
		 * @param fileName Cubesugar 안의 사진 이름
		 * @return 저장된 영역, 없으면 null
		 */
		public static Rect LoadFaceRect(String fileName) {
			try {
				// The side file is the photo's name plus ".rect"; a missing file throws here and
				// the method returns null.
				BufferedReader r = new BufferedReader(new FileReader(new File(PicDir(), fileName + ".rect")));
				Rect rect = Rect.unflattenFromString(r.readLine());
				r.close();
				return rect;
			} catch (IOException e) {
				return null;
			}
		}
	}
}
