package com.brimetia.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Class for drawing onlive client graphics using bitmap (software)
 */
class OnLiveViewBitmap extends View {
    private static String TAG = "OnLiveViewBitmap";

    private Bitmap mBitmap;
	private Rect mDestRect;
	private int mWidth;
    private int mHeight;

	/**
	 * Creation of views context.
	 *
	 * @param context
	 */
    public OnLiveViewBitmap(Context context){
		super(context);
    }

    /**
     * A new bitmap the size of the view is allocated on every non-empty resize. A zero size keeps
     * the previous bitmap and rectangle.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w > 0 && h > 0) {
            Log.i(TAG, "creating a shared bitmap");
             mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
             Log.i(TAG, "created a shared bitmap");

            // Destination spans the full view width; its height is the 16:9
            // height for that width, rounded down to a multiple of 16,
            // aligned to the bottom of the view
            int destWidth = w;
            // For example, w = 1280 gives 720 & ~15 = 720, and w = 800 gives 450 & ~15 = 448.
            int destHeight = ((destWidth * 9) / 16) & ~15;

            mDestRect = new Rect(0, h - destHeight, destWidth, h);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
		// A nonzero result packs the frame width into the high bits and the height into the low 15
		// bits. For example, (832 << 16) | 464 yields 832 and 464.
		int ret = OnLiveLib.drawBitmap(mBitmap);
		// On zero, the last known size is reused, so the previous frame area is drawn again.
		if(ret != 0){
            mWidth = ret>>16;
            mHeight = ret&0x00007FFF;
		}else{
			Log.v(TAG, "No new frame!");
		}

		Paint paint = new Paint();
		Rect srcRect = new Rect(0, 0, mWidth, mHeight);

		canvas.drawBitmap(mBitmap, srcRect, mDestRect, paint);
		// Invalidating from onDraw schedules the next draw at once, so frames are polled
		// continuously.
		invalidate();
    }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return OnLiveLib.onTouchEvent(event);
  }
}
