/*
 * Supplies grid cells for an array of image file paths, with an optional parallel array of comment
 * strings, each cell showing a thumbnail, a comment, a date-like label and a checkbox. getView
 * builds each cell. It decodes the image either downsampled or cropped to a face rectangle that
 * MainActivity.PlaceholderFragment2 looks up by file name, and stores the EXIF rotation in that
 * position's matrix. Clicking a cell decodes the file again, applies that matrix (and the crop in
 * onlyHair mode), writes a JPEG to a temp file and opens it with an ACTION_VIEW intent. Checkbox
 * states accumulate in cbox, which callers read through getCBox.
 */
package com.selronor.shcamera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SHaGridAdapter extends BaseAdapter {

	public final static String PREFS_NAME = "shcameraPrefsFile";
	/**
	 * Folder under the external storage root where the click handler writes its temporary JPEG.
	 */
	public final static String PREFS_DIR = "Cubesugar";

	Context context;
	String path[];
	/**
	 * Parallel to path and may be null; when set it must be at least as long as path, since
	 * getView indexes it by the same position.
	 */
	String comment[];
	/**
	 * Static, so each new adapter replaces the inflater that earlier instances also use.
	 */
	private static LayoutInflater inflater=null;
	boolean onlyHair = false;
	boolean flagAdd = false;
	/**
	 * One matrix per path, identity until getView reads an EXIF orientation of 3, 6 or 8 for that
	 * position; the click handler applies it to the exported copy.
	 */
	Matrix matrics[];
	/**
	 * Starts all false; getCBox returns this same array, so callers see later checkbox clicks
	 * without asking again.
	 */
	boolean cbox[];

	public static void FLOG(String msg){
	}

	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		boolean result;
		try {
			// Only whether this call throws matters; the returned info is discarded.
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			result = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	public SHaGridAdapter(Context c, String[] _path, String[] _comments){
		path = _path;
		context=c;
		inflater = ( LayoutInflater ) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		comment = _comments;
		// Both per-position arrays are sized from path, so path must be non-null and fixed for the
		// adapter's lifetime.
		matrics  = new Matrix[path.length];
		cbox = new boolean[path.length];
		for(int i = 0; i < path.length; i ++){
			matrics[i] = new Matrix();
		}
	}

	public void SetCropMode(boolean onlyHairMode)
	{
		onlyHair = onlyHairMode;
	}
	public String getPath(int position)
	{
		return path[position];
	}

	public boolean [] getCBox()
	{
		return cbox;
	}

	@Override
	public int getCount() {
		return path.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the path; use getPath for the file.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void EnableAddFavorite(boolean b)
	{
		flagAdd = b;
	}

	public class Holder
	{
		TextView tv;
		TextView tv2;
		ImageView img;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder=new Holder();
		View rowView;
		// A new row is inflated on every call and convertView is ignored, so no state leaks
		// between recycled cells; the checkbox takes its state from cbox.
		rowView = inflater.inflate(R.layout.grid, null);
		holder.tv=(TextView) rowView.findViewById(R.id.textView1);
		holder.img=(ImageView) rowView.findViewById(R.id.imageView1);
		holder.tv2 = (TextView) rowView.findViewById(R.id.textView2);
		final CheckBox box = (CheckBox) rowView.findViewById(R.id.checkBox1);
		box.setChecked(cbox[position]);
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(box.isChecked()){
					cbox[position] = true;
				}else{
					cbox[position] = false;
				}	
			}
		});
		if(comment != null){	
			holder.tv.setText(comment[position]);
			// Chars 3–8 become a slash-separated label, e.g. "abc123456x" gives "12/34/56";
			// strings of nine or fewer chars leave tv2 unchanged.
			if(comment[position].length() > 9)
			{
				String ds = String.format("%s/%s/%s", comment[position].substring(3,5), 
						comment[position].substring(5,7), comment[position].substring(7,9));
				holder.tv2.setText(ds);
			}
		}
		String saveFilePath = path[position];
		File file = new File(saveFilePath);
		if (!file.exists()) {
			holder.img.setImageResource(R.drawable.mcnote_128);
		}
		else{
			FLOG("onlyhare 00 " + onlyHair);
			Bitmap mBmp;
			if(onlyHair == true){
				mBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if(mBmp == null) return rowView;
				FLOG("onlyhare 01"+saveFilePath);
				// The face rectangle is keyed by bare file name; with no separator p is -1 and the
				// whole path is used.
				int p = saveFilePath.lastIndexOf(File.separator);
				FLOG("onlyhare 02"+saveFilePath.substring(p+1));
				Rect r = MainActivity.PlaceholderFragment2.LoadFaceRect(saveFilePath.substring(p+1));
				if(r == null) return rowView;
				FLOG("onlyhare 03"+r.left+" "+r.top);
				// The rectangle must lie inside the decoded bitmap or createBitmap throws.
				mBmp = Bitmap.createBitmap(mBmp, r.left, r.top, 
						r.right - r.left, r.bottom -r.top);
			}
			else{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the dimensions so the sample size can be chosen before
				// allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(),options);
				options.inJustDecodeBounds = false;
				if (options.outWidth > 1280) {
					// E.g. a 3000-pixel-wide image gives 3000/1280+1 = 3; widths up to 1280 decode
					// at full size.
					options.inSampleSize = (options.outWidth/1280)+1;
				}

				mBmp=BitmapFactory.decodeFile(file.getAbsolutePath(),options);	

			}
			if (mBmp != null) {

				ExifInterface exif = null;
				try {
					exif = new ExifInterface(saveFilePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				String s = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
				// The bitmap stays unrotated, so the view is rotated for display and the matrix
				// records the same angle for the export on click.
				if("3".equals(s)){
					holder.img.setRotation(180.0f);
					matrics[position].setRotate(180);
				}else if("6".equals(s)){
					holder.img.setRotation(90.0f);
					matrics[position].setRotate(90);
				}else if("8".equals(s)){
					holder.img.setRotation(270.0f);
					matrics[position].setRotate(270);
				}

				holder.img.setImageBitmap(mBmp);
			} else {
				holder.img.setImageResource(R.drawable.mcnote_128);

			}
		}

		rowView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Bitmap bitmap = BitmapFactory.decodeFile(path[position]);
				Bitmap newbmp;

				if (bitmap != null) {
					if(onlyHair){

						String saveFilePath = path[position];

						int p = saveFilePath.lastIndexOf(File.separator);
						Rect r = MainActivity.PlaceholderFragment2.LoadFaceRect(saveFilePath.substring(p+1));
						// Without a stored face rectangle the whole image is exported, still
						// rotated.
						if(r == null){
							newbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() , bitmap.getHeight(), 
									matrics[position],true);
						}
						else{
							newbmp = Bitmap.createBitmap(bitmap, r.left, r.top, 
									r.right - r.left, r.bottom -r.top,matrics[position],true);
						}
					}
					else{
						newbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() , bitmap.getHeight(), 
								matrics[position],true);

					}

					// One fixed file name, so each click overwrites the previous export.
					File tmp = new File(
							Environment.getExternalStorageDirectory()
							+ File.separator + PREFS_DIR
							+ File.separator +"temp.jp_");
					try {
						FileOutputStream fos = new FileOutputStream(tmp);
						newbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();

					} catch (IOException e) {
						// If writing fails, the viewer is not launched.
						e.printStackTrace();
						return;
					}

					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("file://"+tmp.getAbsolutePath());
					i.setDataAndType(uri, "image/*");
					context.startActivity(i);
				}
			}
		});

		return rowView;
	}
}
