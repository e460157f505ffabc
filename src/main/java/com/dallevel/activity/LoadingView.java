/*
 * Spinning loading indicator drawn on a transparent surface placed above other windows. A
 * background thread, started by start(), redraws the bitmap about every millisecond with a
 * rotation based on elapsed time. The thread ends when stop() clears running, which
 * surfaceDestroyed does.
 */
package com.dallevel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dallevel.battle.R;

public class LoadingView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Created with the view, so start() can succeed only once per view; a second call makes
	 * Thread.start throw.
	 */
	private Thread _thread = new Thread(this);
	private SurfaceHolder _surfaceHolder = getHolder();
	private Bitmap _bm;
	private float _degrees;
	private long _time;
	private volatile boolean running;

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_surfaceHolder.addCallback(this);
		_bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.loading_s);
		setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_surfaceHolder.addCallback(this);
		_bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.loading_s);
		setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	public LoadingView(Context context) {
		super(context);
		_surfaceHolder.addCallback(this);
		_bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.loading_s);
		setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	public void doDraw(Canvas canvas) {
		if (canvas != null) {
			// Clears the last frame to transparent so the earlier rotation does not remain on
			// screen.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// The first drawn frame sets the zero point for the rotation.
			if (_time == 0) {
				_time = System.currentTimeMillis();
			}
			// Negative and growing: 1000 ms after the first frame this is -200, and
			// rotate(-_degrees) turns the bitmap 200 degrees, which is 0.2 degrees per ms.
			_degrees = (_time - System.currentTimeMillis()) * 0.2f;
			canvas.save();
			// Rotates about the view centre, where the bitmap is also drawn centred, so it spins
			// in place.
			canvas.rotate(-_degrees, getWidth() / 2, getHeight() / 2);
			canvas.drawBitmap(_bm, (getWidth() - _bm.getWidth()) / 2,
					(getHeight() - _bm.getHeight()) / 2, null);
			canvas.restore();
		}
	}

	public void start() {
		running = true;
		_thread.start();
	}
	
	public void stop() {
		if(running){
			running = false;
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if(!running){
					break;
				}
			}
			Canvas c = null;
			try {

				// Can return null when the surface is not ready, and both doDraw and the unlock
				// skip a null canvas.
				c = _surfaceHolder.lockCanvas(null);
				synchronized (_surfaceHolder) {
					doDraw(c);
				}
			} finally {
				if (c != null) {
					_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				_thread.interrupt();
				e.printStackTrace();
			}
		}
	}
}
