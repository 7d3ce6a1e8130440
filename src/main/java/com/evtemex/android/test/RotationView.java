/*
 * Draws a bitmap on a surface, rotated to follow the gravity direction that the hosting activity
 * reads from its accelerometer. surfaceChanged records the surface size and starts a drawing
 * thread. run then locks the canvas, builds a matrix and posts a frame over and over, and
 * surfaceDestroyed stops that loop by clearing the thread reference. Each frame reads mAccelX and
 * mAccelY from the activity without locking, so it uses whatever the sensor callback wrote last.
 */
package com.evtemex.android.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RotationView extends SurfaceView implements Runnable,
		SurfaceHolder.Callback {

	private Bitmap mBitmap;
	private SurfaceHolder holder;
	private int mScreenWidth;
	private int mScreenHeight;

	protected boolean mPause = true;

	public RotationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast means this view must be inflated inside the main activity, or a
		// ClassCastException is thrown.
		mMain = (main) context;

		mBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.droid);

		holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mScreenWidth = width;
		mScreenHeight = height;

		mainLoopThread = new Thread(this);
		mainLoopThread.start();

		mPause = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mainLoopThread = null;
		mPause = true;
	}

	/**
	 * Volatile so the drawing thread sees surfaceDestroyed clear this field, or surfaceChanged
	 * replace it, and leaves its loop.
	 */
	private volatile Thread mainLoopThread;
	private main mMain;

	public void run() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Draws until surfaceDestroyed clears mainLoopThread or surfaceChanged replaces it.
		while (mainLoopThread == Thread.currentThread()) {

			Canvas canvas = holder.lockCanvas();
			// The surface may already be gone.
			if (canvas == null)
				continue;

			Matrix matrix = new Matrix();

			// atan2(x, y) measures the angle from the y axis toward x: (0, 9.8) gives 0 and (9.8,
			// 0) gives π/2, which is 90 degrees.
			double angle = Math.atan2(mMain.mAccelX, mMain.mAccelY);

			float x = mBitmap.getWidth() / 2.0f;
			float y = mBitmap.getHeight() / 2.0f;

			matrix.postRotate((float) (180.0 * angle / Math.PI), x, y);
			matrix.postScale(4.0f, 4.0f, x, y);
			// Rotation and scaling both pivot on the bitmap centre, and this shift moves that
			// centre to the screen centre: a 48x48 bitmap on a 480x800 surface shifts by (216,
			// 376), so (24, 24) lands at (240, 400).
			matrix.postTranslate(mScreenWidth / 2 - x, mScreenHeight / 2 - y);

			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mBitmap, matrix, paint);

			// Each locked canvas has to be posted here to release the surface before the next
			// lockCanvas.
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
