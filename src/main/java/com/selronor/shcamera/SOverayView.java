/*
 * Draws a fixed label and a translucent red rounded box for each Camera.Face over a camera
 * preview. It maps the camera's -1000..1000 face coordinates into view pixels according to the
 * app's current orientation. SetFaces only stores the array, so a redraw needs a separate
 * invalidate.
 */
package com.selronor.shcamera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

public class SOverayView extends View{

	private String mText = "Mosaic ON";
    private Rect r = new Rect(0,0,720,720);
    private Camera.Face[] mFaces = null;
    /**
     * Reused on every draw to avoid allocating per face.
     */
    private RectF fRect = new RectF();
	private Paint mPaint = new Paint();
    private Paint mPaint2;
    private Context mCon;
	
	
	public SOverayView(Context context) {
		super(context);
        mPaint.setTextSize(32);
        // Alpha 50 of 255 keeps the label faint; mPaint2 uses the same alpha for red face boxes.
        mPaint.setARGB(50, 255, 255, 255);
        mPaint2 = new Paint();
        mPaint2.setTextSize(32);
        mPaint2.setARGB(50, 255, 5, 5);
        mCon = context;
	}
	
	public SOverayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mPaint.setTextSize(32);
        mPaint.setARGB(50, 255, 255, 255);
        mPaint2 = new Paint();
        mPaint2.setTextSize(32);
        mPaint2.setARGB(50, 255, 5, 5);
        mCon = context;
	}

	public SOverayView(Context context, AttributeSet attrs) {
		this (context, attrs,0);
	}

	// Camera face coordinates run from -1000 to 1000; map them to view pixels.
	private Rect  mappingToViewCoordinates(  Rect rect,Context context ){

		Rect newRect = new Rect();


        // Landscape shifts by 1000 and scales each axis by view size over 2000.
        if(Configuration.ORIENTATION_LANDSCAPE ==  context.getApplicationContext().getResources().getConfiguration().orientation) {
            newRect.left = rect.left + 1000;
            newRect.top = rect.top + 1000;
            newRect.right = rect.right + 1000;
            newRect.bottom = rect.bottom + 1000;

            float rate = getWidth() / 2000f;
            newRect.left = (int)(newRect.left * rate);
            newRect.right = (int)(newRect.right * rate);

            rate = getHeight() / 2000f;
            newRect.top = (int)(newRect.top * rate);
            newRect.bottom = (int)(newRect.bottom * rate);
        }
        else{
            // Portrait rotates the rectangle: e.g. face (-500,-200,0,300) in a 720x1280 view maps
            // to (700,500,1200,1000) and then to (252,320,432,640).
            newRect.left = 2000 - (rect.bottom +1000);
            newRect.top = rect.left + 1000;
            newRect.right = 2000 - (rect.top + 1000);
            newRect.bottom = rect.right + 1000;

            float rate = getWidth() / 2000f;
            newRect.left = (int)(newRect.left * rate);
            newRect.right = (int)(newRect.right * rate);

            rate = getHeight() / 2000f;
            newRect.top = (int)(newRect.top * rate);
            newRect.bottom = (int)(newRect.bottom * rate);
        }
		return newRect;
	}
	
	public void SetFaces(Camera.Face[] _faces)
	{
		mFaces = _faces;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        if(mFaces != null){
            // The label appears whenever an array is set, even one with no faces.
            canvas.drawText(mText, 0, 100, mPaint);
            for(Camera.Face face : mFaces){
                Rect r = mappingToViewCoordinates(face.rect,mCon);
                // The box keeps the mapped height but is centred on the mapped top edge, so it
                // sits half a face higher.
                fRect.set(r.left,r.top-(r.height()/2),r.right,r.top+(r.height()/2));
                canvas.drawRoundRect(fRect, 20, 20, mPaint2);                
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
