/*
 * Runs as a sticky Android service that floats a square camera preview over other apps and decides
 * when to show or hide it. onCreate builds two views that share one set of window params: a
 * SurfaceView preview and a drawing layer for a label and face rectangles. It also starts a
 * repeating handler task that shows the window when a chosen package is in front, registers
 * broadcast receivers, touch and gesture handling, and accelerometer and proximity listeners that
 * show the window on a shake. The Preview surface callbacks open and release the camera and apply
 * size, position, zoom and orientation from SharedPreferences. They also save one preview frame as
 * JPEG after a single tap sets mSavePreview. Most state is static and shared between instance code
 * and the static Show/Hide/Resize methods, so onCreate must run before any of those touch
 * mSettings, mParams or the views.
 */
package com.selronor.shcamera;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SService extends Service {
	/**
	 * Opened in surfaceCreated and released and nulled in surfaceDestroyed, so it is null whenever
	 * no preview surface exists; zoom and parameter code checks it before use.
	 */
	private static Camera mCamera = null;
	/**
	 * True only while both views are added to the window manager; Show and Hide test it so addView
	 * and removeView are not repeated on the same view.
	 */
	private static boolean mShow = false;
	private static ActivityManager am = null;
	/**
	 * Set true once onCreate has finished its setup.
	 */
	public static boolean mOnWorking = false;
	/**
	 * Overlay square size in pixels, 360 by default; ResizeWindow changes it to 360 or to the
	 * shorter display side, and fling gestures use it as the base size to double.
	 */
	public static  int SVIEW_SIZE_W = 360 ;
	public static  int SVIEW_SIZE_H = 360;
	/**
	 * Top-left position of the overlay, computed in surfaceChanged from the "layoutType"
	 * preference.
	 */
	public static  int SVIEW_X =   0;
	public static  int SVIEW_Y =  0;
	/**
	 * Base context saved in onCreate; the static helpers use it to reach system services and
	 * resources.
	 */
	static Context mCon = null;
	static String id = null;
	static String server = null;
	static String farm = null;
	static String secret = null;
	/**
	 * Created during class initialisation, so it binds to the looper of the thread that loads the
	 * class; mTask runs and reposts on it.
	 */
	static Handler mHandler = new Handler();
	static String mImagePath = null;
	static Bitmap mBmp;
	/**
	 * Filled on the first surfaceCreated and kept for the life of the process, so the capability
	 * query and the previewlist.bin write happen only once.
	 */
	public static List<Camera.Size> mPreviewList = null;
	/**
	 * Current zoom index, kept between 0 and ZOOM_MAX_LEVEL by the pinch handler and applied to
	 * the camera in surfaceChanged.
	 */
	static int mZoomLevel = 0;
	/**
	 * Read from the camera on the first surfaceCreated; until then it is 0, so "Mr" mode in
	 * ResizeWindow selects zoom 0.
	 */
	static int    ZOOM_MAX_LEVEL = 0;

	static String recDirPath;
	static String recFilename;
	static String mOwner;
	static SBroadReceiver mR ;

	static Runnable mTask;

	/**
	 * Empty body, so calls have no effect.
	 */
	public void BEEP()
	{
	}

	/**
	 * Empty body, so every TLOG call has no effect, although its string argument is still built.
	 */
	public static void TLOG(String s)
	{
	}

	/**
	 * SharedPreferences file name; PREFS_DIR is the folder under external storage where saved
	 * frames go.
	 */
	public static final String PREFS_NAME = "shcameraPrefsFile";
	public static final String PREFS_DIR  = "Cubesugar";
	private static SharedPreferences mSettings;

	private static WindowManager mWindowManager;
	private static WindowManager .LayoutParams mParams;
	/**
	 * mView is the camera surface and mView2 the drawing layer; both are added with the same
	 * mParams, so they overlap exactly.
	 */
	private static View mView;
	private static View mView2;

	/**
	 * Adds nothing beyond Preview, since every override only delegates; used as mView.
	 */
	public class MyLoadView extends Preview {
		private Rect r = new Rect(0, 0, 640, 480);

		public MyLoadView(Context context) {
			super(context);
		}

		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Drawing layer added above the preview. It paints a fixed label and the latest face
	 * rectangles from mFaces.
	 */
	public class MyLoadView2 extends View {
		private String   mText = "slcamera";
		private Rect r = new Rect(0, 0, 720, 720);
		private Paint  mPaint = new Paint();

		public MyLoadView2(Context context) {
			super(context);
   			mPaint.setTextSize(20.0f);
   			// Paint keeps its default FILL style, so face rectangles are drawn filled in this
   			// alpha-200 colour, the same as the label.
   			mPaint.setARGB(200, 100, 100, 255);
		}

		// Maps a face rect from the camera's -1000..1000 space to view pixels (rotated in portrait)
		private Rect mappingToViewCoordinates(Rect rect)
		{
			Rect newRect = new Rect();
			// Landscape: shift each edge by 1000 into 0..2000, then scale. Example: view width 720
			// gives scale 0.36, so rect.left -500 becomes 500 and then 180; the int compound
			// assignment truncates the float product.
			if(Configuration.ORIENTATION_LANDSCAPE == mCon.getApplicationContext().getResources().getConfiguration().orientation)
			{
				newRect.left = rect.left + 1000;
				newRect.top = rect.top + 1000;
				newRect.right = rect.right + 1000;
				newRect.bottom = rect.bottom + 1000;

				float  widthScale = getWidth() / 2000.f;
				newRect.left *= widthScale;
				newRect.right *= widthScale;

				float heightScale =getHeight() / 2000.f;
				newRect.top  *= heightScale;
				newRect.bottom *= heightScale;

			}
			else
			{
				// Portrait: the camera rect is rotated a quarter turn into view space. Example:
				// left -500, top -200, right 100, bottom 300 becomes left 700, top 500, right
				// 1200, bottom 1100 before the same scaling.
				newRect.left   =  2000 - (rect.bottom + 1000);
				newRect.top        = rect.left + 1000;
				newRect.right      = 2000 - (rect.top + 1000);
				newRect.bottom = rect.right + 1000;

				float  widthScale = getWidth() / 2000.f;
				newRect.left *= widthScale;
				newRect.right *= widthScale;

				float heightScale =getHeight() / 2000.f;
				newRect.top  *= heightScale;
				newRect.bottom *= heightScale;
			}
			return newRect;
		}

		@Override protected void onDraw(Canvas canvas)
		{
			// The label is drawn on every pass at baseline y=100. Faces appear only after a
			// detection callback has set mFaces; an empty array draws nothing.
			canvas.drawText (mText, 0.0f, 100.0f, mPaint);
			if(mFaces != null)
			{
				TLOG("onDraw " + mFaces.length);
				for (Camera.Face face : mFaces)
				{
					canvas.drawRect(mappingToViewCoordinates(face.rect),mPaint);
				}
			}
			super.onDraw(canvas);

		}

		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * SurfaceView whose holder callbacks own the camera's lifetime. currentLayoutType and
	 * currentOrientation cache the last applied placement, so the window is repositioned only when
	 * the preference or the orientation changes.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		String currentLayoutType = "";
		/**
		 * -1 matches no Configuration orientation value, so the first surfaceChanged always
		 * computes a position.
		 */
		int currentOrientation = -1;
		Preview(Context context) {
			super(context);
			TLOG("Preveiw1");
			// mHolder starts null, so in the constructor this branch always runs.
			if (mHolder == null) {
				TLOG("Preveiw2");
				mHolder = getHolder();
				mHolder.addCallback(this);
				mHolder.setKeepScreenOn(true);
			}
			TLOG("Preveiw3");
			}
		public void surfaceCreated(SurfaceHolder holder) {
			TLOG("surfaceCreated 1");
			if (mCamera != null) {
				TLOG("surfaceCreated 1-1 never call this line");
				mCamera = null ;
			}
			// Opens the camera with id 1; Camera.open throws a RuntimeException when that camera
			// cannot be opened, and nothing here catches it.
			mCamera = Camera.open(1);
			TLOG("surfaceCreated 2");
			if (mCamera != null)
			{
				TLOG("surfaceCreated 3" );
				// Writes each supported preview size as a "W x H" line to the app-private file
				// previewlist.bin.
				if (mPreviewList == null) {
					Camera.Parameters parameters = mCamera.getParameters();
					mPreviewList = parameters.getSupportedPreviewSizes();
					ZOOM_MAX_LEVEL =parameters.getMaxZoom();
					if (mPreviewList != null)
					{
						try
						{
							FileOutputStream fOut = mCon.openFileOutput("previewlist.bin", Context.MODE_PRIVATE);
							if(fOut != null)
							{
								for (int i = 0; i < mPreviewList.size(); i++) {
									Camera.Size s = mPreviewList.get(i);
									fOut.write((s.width + " x " + s.height + "\n").getBytes());
								}
								fOut.close();
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}

				// The callback runs for every preview frame but works only while mSavePreview is
				// set. The flag is cleared after one bitmap is handled, so one tap saves one
				// frame.
				mCamera.setPreviewCallback( new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						if (mSavePreview) {

							if (camera != null) { // プレビューからフレームを取得
								Camera.Parameters params = camera.getParameters();

								int imageFormat = params.getPreviewFormat();
								Bitmap bitmap = null;
								// BitmapFactory cannot decode raw NV21, so the frame goes through
								// YuvImage to a quality-100 JPEG in memory and is decoded back.
								if (imageFormat == ImageFormat.NV21) {
									int w = params.getPreviewSize().width;
									int h = params.getPreviewSize().height;

									// バイトデータを変換してJPEGに保存する
									YuvImage yuvImage = new YuvImage(data,imageFormat, w, h, null);
									Rect rect = new Rect(0, 0, w, h);

									ByteArrayOutputStream outstr = new ByteArrayOutputStream();
									yuvImage.compressToJpeg(rect, 100, outstr);
									bitmap = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
								}
								else if (imageFormat == ImageFormat.JPEG ||
										imageFormat == ImageFormat.RGB_565) {
									// For any other preview format bitmap stays null and
									// mSavePreview stays set, so the next frame is tried again.
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
								}

								if(bitmap != null)
								{
									try
									{
										Time t = new Time();
										t.setToNow();
										// format2445 gives a compact date-time stamp to the
										// second, so two saves in the same second share a name. If
										// the folder does not exist, FileOutputStream throws
										// FileNotFoundException, which is caught and logged below.
										String filePath = Environment.getExternalStorageDirectory() +
												File.separator + PREFS_DIR  + File.separator + t.format2445() + ".jpg";
										// The flag is cached in a static on InAppActivity; once it
										// is true, preferences are not read again.
										if (!InAppActivity.mWatermarkUpgrade) {
											InAppActivity.mWatermarkUpgrade = mSettings.getBoolean("watermarkUpgrade", false);
										}
										// Watermark: the frame is copied onto a new bitmap of the
										// same size and config, and the icon is drawn at (10,10).
										// mIcon2 is used when the device is not in landscape.
										if(!InAppActivity.mWatermarkUpgrade && mIcon != null)
										{
											Bitmap ic = mIcon;
											if(Configuration.ORIENTATION_LANDSCAPE != mCon.getApplicationContext().getResources().getConfiguration().orientation)
												ic = mIcon2;
											Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
											Canvas canvas = new Canvas(bmOverlay);
											canvas.drawBitmap(bitmap, new Matrix(), null);
											canvas.drawBitmap(ic, 10, 10, null);
											bitmap = bmOverlay;
										}
										File imageFile = new File(filePath);
										FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

										fileOutputStream.flush();
										fileOutputStream.close();

										// In portrait the buffer keeps the sensor orientation, so
										// EXIF orientation 6 tells viewers to rotate the image a
										// quarter turn clockwise.
										if(Configuration.ORIENTATION_LANDSCAPE != mCon.getApplicationContext().getResources().getConfiguration().orientation) {
											ExifInterface exif = null;
											try {
												exif = new ExifInterface(filePath);
											} catch (IOException e) {
												e.printStackTrace();
											}
											exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
											exif.saveAttributes();
										}

										// Asks the media scanner to index the new file so gallery
										// apps list it.
										Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
										Uri contentUri = Uri.fromFile(imageFile);
										mediaScanIntent.setData(contentUri);
										sendBroadcast(mediaScanIntent);

									} catch (FileNotFoundException e) {
										Log.e("Log", e.toString());
									} catch (IOException e) {
										Log.e("Log", e.toString());
									}
									// Runs even when writing failed, because the exceptions are
									// caught above. The bitmap is freed, the flag is cleared and a
									// 300 ms vibration gives feedback.
									bitmap.recycle();
									mSavePreview = false;
									Vibrator vibrator = (Vibrator) mCon.getSystemService(VIBRATOR_SERVICE);
									vibrator.vibrate(300);
								}
								Log.e("Log", "onPreviewFrame");
							} else {
								Log.e("Log", "Camera is null");
							}
						}
					}
					} );

     			mHolder = getHolder();
     			mHolder.addCallback(this);

				TLOG("surfaceCreated 2");
				// If attaching the display fails, the camera is released and nulled, so the later
				// surfaceChanged skips all setup.
				try {
					mCamera.setPreviewDisplay(holder);
					TLOG("surfaceCreated 3");
				} catch (IOException ex) {
					TLOG("surfaceCreated err");
					mCamera.release();
					mCamera = null;
				}
				TLOG("surfaceCreated 4");
			}
		}

		/**
		 * Tear-down order: detach the display, drop the frame callback, stop the preview, release.
		 * Nulling lets the next surfaceCreated open afresh and lets pinch zoom skip camera calls.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				TLOG("surfaceDestroyed 1");
				try {
					mCamera.setPreviewDisplay(null);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				TLOG("surfaceDestroyed 2");
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if ( mCamera != null ) {

				TLOG("surfaceChanged 1 w:" + w + "-" + h);
				Camera.Parameters parameters = mCamera.getParameters();
				int pw;      //preview width
				int ph;       //preview height

				// Preview size comes from preferences, 720x720 by default. setParameters throws if
				// the camera does not support the stored size.
				pw = mSettings.getInt("previewWidth", 720);
				ph = mSettings.getInt("previewHeight", 720);
				parameters.setPreviewSize(pw, ph);

				String type =  mSettings.getString("layoutType", "");
				int orientation = getApplicationContext().getResources().getConfiguration().orientation;

				if(!currentLayoutType.equals(type) || orientation != currentOrientation) {
					int px = 0, py = 0;
					Display display = mWindowManager.getDefaultDisplay();
					Point outSize = new Point();
					display.getSize(outSize);
					// Placement against the full display size. An empty or unknown type leaves
					// (0,0), the same as LEFT TOP. Example: on a 1080x1920 display with size 360,
					// RIGHT BOTTOM gives (720,1560) and CENTER gives (360,780).
					switch (type) {
						case "LEFT TOP":
							px = 0;
							py = 0;
							break;
						case "LEFT BOTTOM":
							px = 0;
							py = outSize.y - SVIEW_SIZE_H;
							break;

						case "RIGHT TOP":
							px = outSize.x - SVIEW_SIZE_W;
							py = 0;
							break;
						case "RIGHT BOTTOM":
							px = outSize.x - SVIEW_SIZE_W;
							py = outSize.y - SVIEW_SIZE_H;
							break;
						case "CENTER":
							px = outSize.x / 2 - SVIEW_SIZE_W / 2;
							py = outSize.y / 2 - SVIEW_SIZE_H / 2;
							break;
					}
					SVIEW_X = px;
					SVIEW_Y = py;
					mParams.x = SVIEW_X;
					mParams.y = SVIEW_Y;
					mParams.width = SVIEW_SIZE_W;
					mParams.height = SVIEW_SIZE_H;
					// While the window is shown, both views are updated with the same params so
					// they stay stacked.
					if (mShow) {
						mWindowManager.updateViewLayout(mView, mParams);
						mWindowManager.updateViewLayout(mView2, mParams);
					}
					currentLayoutType = type;
					currentOrientation = orientation;
				}
				TLOG("surfaceChanged 2->" + parameters);
				 // Applies any zoom chosen by ResizeWindow or the pinch handler when the surface
				 // is set up again.
				 parameters.setZoom(mZoomLevel);
				 mCamera.setParameters(parameters);

				TLOG("surfaceChanged 3->" + mCamera);
				// Display rotation is 90 in portrait and 0 in landscape, matching the two branches
				// of mappingToViewCoordinates.
				int result = 90;
				if(Configuration.ORIENTATION_LANDSCAPE == mCon.getApplicationContext().getResources().getConfiguration().orientation)
					result = 0;
				mCamera.setDisplayOrientation(result);

				mCamera.startPreview();
				TLOG("startPreview");

				// Face detection starts only when the hardware reports at least one detectable
				// face and the "faceDetecting" preference is on.
				if(parameters.getMaxNumDetectedFaces() > 0)
				{
					TLOG("startFaceDetection");
					boolean b = mSettings.getBoolean("faceDetecting", false);
					if(b) {
						mCamera.startFaceDetection();
						mCamera.setFaceDetectionListener(new MyFaceDetectionListener());
					}
				}
				TLOG("surfaceChanged 4");
			}
		}
	}

	/**
	 * Stores each detection result in mFaces and invalidates the drawing layer so onDraw repaints
	 * the rectangles; only the first face is logged.
	 */
	class MyFaceDetectionListener implements Camera.FaceDetectionListener
	{
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera)
		{
			if (faces.length > 0)
			{
				Log.d("FaceDetection", "face detected: "+ faces.length +
						" Face 1 Location X: " + faces[0].rect.centerX() +
						"Y: " + faces[0].rect.centerY() );
			}
			mFaces = faces;
			mView2.invalidate();
		}
	}

	/**
	 * Picks size, zoom and window type from "mirrorMode". Rider uses a fixed 360 square at zoom 0.
	 * Miss uses a square the length of the shorter display side at zoom 0. Mr uses that same
	 * square at maximum zoom. Miss and Mr use TYPE_SYSTEM_OVERLAY, and an unknown mode keeps the
	 * current size and zoom with TYPE_PHONE. Returns false only before onCreate has set
	 * mWindowManager.
	 */
	public static synchronized boolean ResizeWindow()
	{
		if(mWindowManager != null)
		{
			String m = mSettings.getString("mirrorMode", "Rider");
			int flag = WindowManager.LayoutParams.TYPE_PHONE;
			switch(m)
			{
				case "Rider":
					if(SVIEW_SIZE_W != 360) {
						SVIEW_SIZE_W = 360;
						SVIEW_SIZE_H = 360;
					}
					mZoomLevel = 0;
					break;
				case "Miss":
				{
					Display display = mWindowManager.getDefaultDisplay();
					Point outSize = new Point();
					display.getSize(outSize);
					// Example: on a 1080x1920 display the square becomes 1080x1080.
					int size = outSize.x;
					if(outSize.x >outSize.y)
						size = outSize.y;
					if(SVIEW_SIZE_W != size) {
						SVIEW_SIZE_W = size;
						SVIEW_SIZE_H = size;
					}
					mZoomLevel = 0;
					flag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
					break;
				}
				case "Mr":
				{
					Display display = mWindowManager.getDefaultDisplay();
					Point outSize = new Point();
					display.getSize(outSize);
					int size = outSize.x;
					if(outSize.x >outSize.y)
							size = outSize.y;
					if(SVIEW_SIZE_W != size) {
						SVIEW_SIZE_W = size;
						SVIEW_SIZE_H = size;
					}
					mZoomLevel = ZOOM_MAX_LEVEL;
					flag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
					break;
				}
			}
			TLOG("w, h -->"  + mParams.width + " " + mParams.height);
			// mParams is rebuilt from scratch with the chosen type and the current size and
			// position. A shown window is removed and re-added so the new params take effect.
			mParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					flag,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.RGBA_8888);
			mParams.gravity = Gravity.LEFT | Gravity.TOP;
			mParams.setTitle("Window test");
			mParams.width = SVIEW_SIZE_W ;
			mParams.height = SVIEW_SIZE_H;
			mParams.x = SVIEW_X;
			mParams.y = SVIEW_Y;

			if(mShow) {
				HideCameraWindow();
				ShowCameraWindow();
			}
			return true;
		}
		return false;
	}

	/**
	 * mView is added before mView2, so the drawing layer sits above the preview. Adding the
	 * SurfaceView creates its surface, which leads to surfaceCreated and surfaceChanged and so
	 * opens the camera.
	 */
	public static synchronized boolean ShowCameraWindow()
	{
		if(!mShow && mView != null && mView2 != null) {
			mView2.bringToFront();
			TLOG("showcamera w, h -->"  + mParams.width + " " + mParams.height);
			mWindowManager.addView(mView, mParams);
			mWindowManager.addView(mView2, mParams);
			mShow = true;
		}
		return true;
	}

	/**
	 * Removing the views destroys the preview surface, so surfaceDestroyed releases the camera.
	 */
	public static synchronized boolean HideCameraWindow()
	{
		if(mShow && mCon != null)
		{
			((WindowManager)mCon.getSystemService(WINDOW_SERVICE)).removeView(mView);
			((WindowManager)mCon.getSystemService(WINDOW_SERVICE)).removeView(mView2);
			mShow = false;
		}
		return true;
	}
	/**
	 * Starts the polling task again after 2 s; mTask then reposts itself.
	 */
	static void RunTask()
	{
		mHandler.postDelayed( mTask , 2000);
	}

	GestureDetectorCompat mDetector;
	final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener()
	{
		// Minimum fling distance in pixels and minimum speed in pixels per second.
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// With "quickHide" (on by default), a double tap clears "onSafetyView" and hides the
			// window. Clearing the flag lets shake activation work again, because it checks that
			// flag.
			boolean ht = mSettings.getBoolean("quickHide", true);
			if(ht)
			{
				SharedPreferences.Editor e1 = mSettings.edit();
				e1.putBoolean("onSafetyView", false);
				e1.commit();
				HideCameraWindow();

			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			// With "quickScreenShot" on, a tap arms mSavePreview so the next preview frame is
			// saved.
			boolean ss = mSettings.getBoolean("quickScreenShot", false);
			if(ss)
			{
				mSavePreview = true;
			}
			return true;
		}

		// With "quickFullscreen" on, a fling left or up returns to the base size and a fling right
		// or down doubles it; the window keeps its position. Horizontal tests come first, so a
		// diagonal fling that passes them counts as horizontal. Example: with base 360, a right
		// fling makes 720x720. It returns false when the window is already at the target size.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY) {
			boolean ss = mSettings.getBoolean("quickFullscreen", false);
			if(ss) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					if (mParams.width == SVIEW_SIZE_W) {
						return false;
					} else {
						HideCameraWindow();
						mParams.width = SVIEW_SIZE_W;
						mParams.height = SVIEW_SIZE_H;
						ShowCameraWindow();
					}

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					if (mParams.width != SVIEW_SIZE_W * 2) {
						HideCameraWindow();
						mParams.width = SVIEW_SIZE_W * 2;
						mParams.height = SVIEW_SIZE_H * 2;
						ShowCameraWindow();
					} else {
						return false;
					}
				} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					if (mParams.width != SVIEW_SIZE_W) {

						HideCameraWindow();
						mParams.width = SVIEW_SIZE_W;
						mParams.height = SVIEW_SIZE_H;
						ShowCameraWindow();
					} else {
						return false;
					}
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					if (mParams.width != SVIEW_SIZE_W * 2) {

						HideCameraWindow();
						mParams.width = SVIEW_SIZE_W * 2;
						mParams.height = SVIEW_SIZE_H * 2;
						ShowCameraWindow();
					} else {
						return false;
					}
				}
			}
			return true;
		}
	};

	/**
	 * Shared by both views, so pinch state is common to them. When "zooming" is on it handles
	 * pinch zoom, then forwards every event to the gesture detector unless a zoom step consumed
	 * it.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		static final int NONE = 0; // 初期状態
		static final int DRAG = 1; // ドラッグ中
		static final int ZOOM = 2; // ズーム中
		private int mode = NONE;

		private float oldSpaceX, oldSpaceY; // ２つの指の距離（旧）
		private float oldDist = 1f;                                 //Distance(旧）
		private float spaceX, spaceY;                   //二点の座標差

		private PointF mStartPoint  = new PointF();
		private PointF mMiddlePoint = new PointF();

		// Each MOVE while pinching changes zoom by one step: a wider spread adds one, and a
		// narrower or equal one subtracts one, clamped to 0..ZOOM_MAX_LEVEL. So zoom speed follows
		// the event rate, not the distance moved.
		public void zoom(MotionEvent event) {

			float newDist = spacing(event);

			if (newDist > oldDist) {
				TLOG("zoom out");
				if(mZoomLevel < ZOOM_MAX_LEVEL) mZoomLevel++;
				if (mCamera != null) {
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setZoom(mZoomLevel);
					mCamera.setParameters(parameters);
				}
			} else {
				TLOG("zoom in");
				if(mZoomLevel > 0) {
					mZoomLevel--;
				}

				if (mCamera != null) {
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setZoom(mZoomLevel);
					mCamera.setParameters(parameters);
				}
			}
			oldSpaceX = spaceX;
			oldSpaceY = spaceY;
			oldDist = newDist;
		}

		// Returns |dx|+|dy| between the first two pointers, since sqrt(x*x) is the absolute value,
		// or 1 with fewer than two pointers. Example: (100,200) and (160,120) give 60+80 = 140.
		private  float spacing(MotionEvent event) {
			float rc= 1;
			if (event.getPointerCount() >= 2) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				spaceX    = (float) Math.sqrt(x * x);
				spaceY    = (float) Math.sqrt(y * y);
				rc =  spaceX + spaceY;
			}
			return rc;
		}

		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

		public boolean onTouch(View v, MotionEvent event) {

			Boolean onZ = mSettings.getBoolean("zooming", false);
			if(onZ) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							default:
								break;
							case MotionEvent.ACTION_DOWN:
								mStartPoint.set(event.getX(), event.getY());
								mode = DRAG;
								break;
							case MotionEvent.ACTION_UP:
								TLOG("ACTION_UP");
								TLOG("ACTION_POINTER_UP");
								mode = NONE;
								break;
							// A second finger enters ZOOM only if the fingers are more than 10 px
							// apart by this measure.
							case MotionEvent.ACTION_POINTER_DOWN:
								oldDist = spacing(event);
								if (oldDist > 10f) {
									midPoint(mMiddlePoint, event);
									mode = ZOOM;
								}
								oldSpaceX = spaceX;
								oldSpaceY = spaceY;
								break;
							// Lifting any finger ends the pinch.
							case MotionEvent.ACTION_POINTER_UP:
								TLOG("ACTION_POINTER_UP");
								mode = NONE;
								break;
							case MotionEvent.ACTION_MOVE:
								TLOG("ACTION_MOVE");
								// Zoom moves return true and so never reach the gesture detector.
								if (mode == ZOOM) {
									zoom(event);
									return true;
								}
								break;
						}

			}

		return mDetector.onTouchEvent(event);
	}

	};

	/**
	 * Takes the DATA path of the last row from the external images store. No sort order is given,
	 * so "last" is whatever row the provider returns last. Returns null when the cursor is null,
	 * empty, or holds an empty path.
	 */
	private Uri getJustTakenPictureUri() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA},
				null, null,
				null);

		if (cursor == null) {
			return null;
		}

		String lastTakenPicturePath = null;
		if (cursor.moveToLast()) {
			lastTakenPicturePath = cursor.getString(0);
		}
		cursor.close();

		if (TextUtils.isEmpty(lastTakenPicturePath)) {
			return null;
		}
		return Uri.fromFile(new File(lastTakenPicturePath));
	}
	/**
	 * Set by a single tap and cleared by the preview callback after one frame is handled.
	 */
	boolean mSavePreview = false;
	public Camera.Face[] mFaces = null;
	private SensorManager sensorManager;
	long preEventTime;
	@Override
	public void onCreate() {
		// Preferences load first because everything set up below reads mSettings.
		mSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ) {
			// 全て のポリシーを無くす
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		mCon = getBaseContext();

		// These system broadcasts go to SBroadReceiver; mTask reads its onScreen flag.
		IntentFilter mR_Filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mR_Filter.addAction(Intent.ACTION_SCREEN_OFF);
		mR_Filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mR_Filter.addAction(Intent.ACTION_TIME_TICK);
		mR_Filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

		mR = new SBroadReceiver();
		mCon.registerReceiver(mR, mR_Filter);

		mView =  new MyLoadView(this);
		// The views are created here but stay hidden until ShowCameraWindow adds them;
		// ResizeWindow later replaces these params.
		mParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mParams.setTitle("Window test");

		mView2 =  new MyLoadView2(this);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		Display display = mWindowManager.getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		mParams.width = SVIEW_SIZE_W ;
		mParams.height = SVIEW_SIZE_H ;

		mView.setOnTouchListener(mViewTouchListener);
		mView2.setOnTouchListener(mViewTouchListener);

		am = (ActivityManager) mCon.getSystemService(ACTIVITY_SERVICE);

		// Polls only while the screen is on and the window is hidden. If "autoActivation" is on
		// and "packageName" is set, it checks the most recent task and shows the window when that
		// task's package matches. It writes "onSafetyView" true before showing.
		mTask = new Runnable() {
			@Override
			public void run() {
				if (SBroadReceiver.onScreen && !mShow) {
					boolean mAuto = mSettings.getBoolean("autoActivation",true);
					if(mAuto) {
						String packageName = mSettings.getString("packageName", "empty");

						if (!packageName.equals("empty")) {
							// Asks for only one recent task.
							List<ActivityManager.RecentTaskInfo> taskList = am.getRecentTasks(1, 0x10000000);
							// With no recent task there is no app on top to check.
							if (!taskList.isEmpty()) {
								ActivityManager.RecentTaskInfo recent = taskList.get(0);
								Intent mIntent = recent.baseIntent;        // 起動されるアクティビティ
								String intentString = mIntent.getComponent().getPackageName();
								if (intentString.equals(packageName)) {
									SharedPreferences.Editor e = mSettings.edit();
									e.putBoolean("onSafetyView", true);
									e.commit();
									ShowCameraWindow();
								} else {
									// If the front task is a launcher (its package contains
									// "launcherName"), the process with the smallest lru value
									// whose name lacks the launcher name is compared against
									// packageName instead.
									String pkg = mSettings.getString("launcherName", "launcher");
									if (intentString.contains(pkg)) {
										List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
										int mi = 9999999;
										String ts = null;
										for (int i = 0; i < procInfos.size(); i++) {
											int lru = procInfos.get(i).lru;
											if (lru < mi) {
												String ts2 = procInfos.get(i).processName;
												if (!(ts2.contains(pkg))) {
													mi = lru;
													ts = procInfos.get(i).processName;
												}
											}
										}
										if(ts != null ) {
											if (ts.equals(packageName)) {
												SharedPreferences.Editor e = mSettings.edit();
												e.putBoolean("onSafetyView", true);
												e.commit();
												ShowCameraWindow();
											}
										}
									}
								}
							}
						}
					}

					// Reposting happens only inside the hidden-window branch, so polling stops
					// once the window is shown or the screen goes off, until RunTask or another
					// post starts it again.
					if (SBroadReceiver.onScreen) {
						mHandler.postDelayed(this, 4000);
					}
				}
			}
		};

		mHandler.post(mTask);

		// BroadCastReceiver
		IntentFilter f = new IntentFilter("com.slcamera.cameraIntent");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String s = intent.getExtras().getString("value");
				if(s.equals("ACTION_CONFIGURATION_CHANGED")) {
					HideCameraWindow();
					ShowCameraWindow();
				}
				else if(s.equals("ACTION_SCREEN_OFF"))
				{
					HideCameraWindow();
				}
				else if(s.equals("ACTION_SCREEN_ON"))
				{
					ShowCameraWindow();
				}
			}
		};
		registerReceiver(receiver, f);

		mDetector = new GestureDetectorCompat(mCon, listener  );
		// The double-tap listener is what makes onDoubleTap and onSingleTapConfirmed fire.
		mDetector.setOnDoubleTapListener(listener );
		mDetector.setIsLongpressEnabled(true);

		mIcon = BitmapFactory.decodeResource(getResources(),  R.drawable.icon_sview128g);
		mIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_sview128gleft);
		// Only mIcon's height decides, and both icons are then scaled to 128x128.
		if(mIcon.getHeight() >128) {
			mIcon = Bitmap.createScaledBitmap(mIcon, 128, 128, true);
			mIcon2 = Bitmap.createScaledBitmap(mIcon2, 128, 128, true);
		}
		// センサーマネージャを取得します。
		sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

		// 加速度センサーと近接センサーのセンサーリスナーに登録します。
		listen = new AccListener();
		Sensor s1 = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor s2 = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Each listener is registered only if its sensor exists. Without a proximity sensor,
		// flagInPocket stays false.
		if(s1 != null)
			sensorManager.registerListener(listen,s1, SensorManager.SENSOR_DELAY_NORMAL);
		if(s2!= null)
			sensorManager.registerListener(listen,s2,SensorManager.SENSOR_DELAY_NORMAL);

		mOnWorking = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// START_STICKY makes the system recreate the service after it is killed; on such a restart
		// the intent passed in may be null.
		return START_STICKY;
	}
	Bitmap mIcon;
	Bitmap mIcon2;
	BroadcastReceiver receiver;
	@Override
	public void onDestroy() {
		// Undoes onCreate: sensors, the polling task, the private receiver, then the views. The
		// views are removed from the window only if shown.
		sensorManager.unregisterListener(listen);
		mHandler.removeCallbacks(mTask);
		unregisterReceiver(receiver);
		if(mView != null) {
			if(mShow)
				((WindowManager)(getSystemService(WINDOW_SERVICE))).removeView(mView);
			mView = null;
		}
		if(mView2 != null) {
			if(mShow)
				((WindowManager)(getSystemService(WINDOW_SERVICE))).removeView(mView2);
			mView2 = null;
		}
		mShow = false;


		if(mR != null)
		{
			unregisterReceiver(mR);
			mR = null;
		}
	}

/**
 * Same-process clients bind and get this instance through LocalBinder.getService.
 */
private final IBinder mBinder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		SService getService() {
			// Return this instance of SService so clients can call public methods
			return SService.this;
		}
	}

	private float[] mValuesAccel = new float[3];
	/**
	 * Set by the proximity sensor; while true, shake detection is skipped.
	 */
	boolean      flagInPocket = false;
	/**
	 * Shake detection: it low-pass filters gravity, subtracts it to get linear acceleration, and
	 * takes the dot product with the previous sample. A product below -0.8 counts as a direction
	 * reversal. When enough reversals come close together, and at least 2 s after the last
	 * trigger, it vibrates for 100 ms, shows the window and sets "onSafetyViewByShaking".
	 */
	public class AccListener implements SensorEventListener {

		private final int THRESHOLD = 15;                                //しきい値、シェイク感度
		private final int THRESHOLD_BASE = 5;                    //しきい値基準値
		private final int NOISE = 4;                                         //センサーを置いたときのノイズ判定
		private final int MINIMUM_COUNT = 2;                //しきい値を超えた回数のシェイク判定値(1で判定が早すぎる場合増やす

		boolean initialized;
		private long preEventTime;
		private long preCountTime;
		float accXYZ[] = new float[3];
		float[] gravity = new float[3];
		public AccListener(){
			initialized = false;
		}


		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					Boolean onAuto = mSettings.getBoolean("shakeActivation", false);
					if(onAuto && !flagInPocket) {
						Boolean sv = mSettings.getBoolean("onSafetyView", false);
						if (!sv) {
							Log.i("SENSOR", "Acceleration changed.");
							Log.i("SENSOR", "  Acceleration X: " + event.values[0] +
									", Acceleration Y: " + event.values[1] +
									", Acceleration Z: " + event.values[2]);
							final float alpha = 0.8f;
							// Isolate the force of gravity with the low-pass filter.
							gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
							gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
							gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

							// Remove the gravity contribution with the high-pass filter.
							float[] xyz = new float[3];
							xyz[0] = event.values[0] - gravity[0];
							xyz[1] = event.values[1] - gravity[1];
							xyz[2] = event.values[2] - gravity[2];


							long now = System.currentTimeMillis();
							// The first sample only seeds the previous vector and both timers.
							if (!initialized) {
								accXYZ[0] = xyz[0];
								accXYZ[1] = xyz[1];
								accXYZ[2] = xyz[2];
								initialized = true;
								preEventTime = now;
								preCountTime = now;
								flagInPocket = false;
							} else {
								float val = dotProduct(xyz, accXYZ, 3);
								accXYZ[0] = xyz[0];
								accXYZ[1] = xyz[1];
								accXYZ[2] = xyz[2];
								// The raw product depends on magnitude as well as angle. Example:
								// (1,0,0) against (-1,0,0) gives -1 and counts; (0.5,0,0) against
								// (-1,0,0) gives -0.5 and does not.
								if (val < -0.8f) {
									TLOG("val:" + val + "beep");
									// A reversal more than 1.5 s after the previous one restarts
									// the count at 0 without counting itself, so reaching c needs
									// c quick reversals after it.
									if (now - this.preCountTime > 1500L) {
										count = 0;
										this.preCountTime = now;
										TLOG("time out now " + now + "pre" + this.preCountTime);
									} else {
										count++;
										this.preCountTime = now;
										TLOG(" count:" + count);
									}
								}

								int si = mSettings.getInt("sensitivity", 50);
								// Required count: the default sensitivity 50 gives 4, 0 gives 2,
								// and 100 gives 7.
								int c = si / 20 + 2;
								// preEventTime is set at the first sample, so nothing triggers in
								// the first 2 s.
								if (c <= count &&
										(now - this.preEventTime) >= 2000) {
									// 表示
									Vibrator vibrator = (Vibrator) mCon.getSystemService(VIBRATOR_SERVICE);
									vibrator.vibrate(100);
									ShowCameraWindow();

									SharedPreferences.Editor e = mSettings.edit();
									e.putBoolean("onSafetyViewByShaking", true);
									e.commit();
									count = 0;
									preEventTime = now;
								}
							}
						}
					}
					break;
				case Sensor.TYPE_PROXIMITY:
					// A reading of exactly 0 counts as covered; any other value counts as
					// uncovered.
					if(event.values[0] == 0)
					{
						flagInPocket = true;
					}
					else
					{
						flagInPocket = false;
					}
					break;
			}
		}
	}
	public static AccListener listen;

	/**
	 * Sums u[i]*v[i] over the first length entries, accumulating in double.
	 */
	private float dotProduct(float[] u, float[] v, int length) {
		double retval = 0;
		for (int i = 0; i < length; i++) {
			retval += u[i] * v[i];
		}
		return (float) retval;
	}

	/**
	 * Reversals counted by AccListener; reset on a timeout or after a trigger.
	 */
	int count;
}
