/*
 * Supplies rows for a spinner-style list from an array of labels. The closed view shows only the
 * label, with its icon cleared. Drop-down rows also show an icon: the constructor with a
 * TypedArray takes icons by position, and the constructor with package names loads each installed
 * app's icon through the package manager. Which constructor ran decides the mode, because mIcons
 * is null only in package mode.
 */
package com.selronor.shcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 아이콘과 텍스트를 함께 보여주는 어답터.
 */
public class ImageAndTextAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private String[] mStrings;
	private TypedArray mIcons;
	private int mViewResourceId;
	private Context mContext;
	/**
	 * Package names in the same order as mStrings, one per row.
	 */
	private String[] mPackageName;
	
    /**
     * Icon mode leaves mContext null, since the context is needed only for package icon lookups.
     */
    public ImageAndTextAdapter(Context ctx, int viewResourceId, String[] strings, TypedArray icons) {
        super(ctx, viewResourceId, strings);
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStrings = strings;
        mIcons = icons;
        mViewResourceId = viewResourceId;

    }

    public ImageAndTextAdapter(Context ctx, int viewResourceId, String[] strings, String [] packName) {
        super(ctx, viewResourceId, strings);
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStrings = strings;
        mIcons = null;
        mPackageName = packName;
        mViewResourceId = viewResourceId;
        mContext = ctx;
    }	
    
    @Override
    public int getCount() {
    	// The row count comes from mStrings alone, so the icon or package array must have at least
    	// as many entries.
    	return mStrings.length;
    }

    @Override
    public String getItem(int position) {
    	return mStrings[position];
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
    private View _getDropdownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a fresh row is inflated on every call.
        View view = mInflater.inflate(mViewResourceId, null);
        if(mIcons!=null){
	        ImageView iv = (ImageView)view.findViewById(R.id.option_icon);
	        
	        iv.setImageDrawable(mIcons.getDrawable(position));
        } else {
        	ImageView iv = (ImageView)view.findViewById(R.id.option_icon);
	        Drawable icon;
			try {
				icon = mContext.getPackageManager().getApplicationIcon(mPackageName[position]);
				iv.setImageDrawable(icon);
	
			} catch (PackageManager.NameNotFoundException e) {
				// An uninstalled package leaves the layout's default icon and still shows the
				// label.
				e.printStackTrace();
			}		
			
        }
        
        TextView tv = (TextView)view.findViewById(R.id.option_text);
        tv.setText(mStrings[position]);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
        View view = mInflater.inflate(mViewResourceId, null);

        ImageView iv = (ImageView)view.findViewById(R.id.option_icon);
        // Clears the icon so the collapsed selection shows text only.
        iv.setImageDrawable(null);
   
        
        TextView tv = (TextView)view.findViewById(R.id.option_text);
        tv.setText(mStrings[position]);

        return view;
    }    
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        return _getDropdownView(position, convertView, parent);
    }
}
