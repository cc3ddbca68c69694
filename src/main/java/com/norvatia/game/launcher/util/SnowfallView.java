/*
 * Draws a translucent snowfall overlay from a background thread that sleeps 16 ms between frames
 * until it is stopped or faded out. start launches run, which moves and paints 40 flakes each
 * frame. stopAnimation and startFadeOut only set volatile fields that the loop reads on its next
 * pass, so they can be called from another thread.
 */
package com.norvatia.game.launcher.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class SnowfallView extends SurfaceView implements Runnable {
	private final SurfaceHolder holder;
	private Thread renderThread = null;
	private volatile boolean isRunning = false;
	
	/**
	 * A flake wraps back to the top once it passes the bottom; its first y is random across the
	 * height, so the first frame is spread over the whole view.
	 */
	private class Snowflake {
		float x, y, speed, size;
		int maxWidth, maxHeight;
		
		Snowflake(int width, int height) {
			this.maxWidth = width;
			this.maxHeight = height;
			reset();
			this.y = random.nextInt(Math.max(1, height));
		}
		
		void reset() {
			this.x = random.nextInt(Math.max(1, maxWidth));
			this.y = -30;
			// Radius 1.5 to 4.5 px and speed 1.2 to 3.7 px per frame; y = -30 starts the flake
			// just above the view.
			this.size = random.nextFloat() * 3.0f + 1.5f;
			this.speed = random.nextFloat() * 2.5f + 1.2f;
		}
		
		void fall() {
			y += speed;
			if (y > maxHeight) reset();
		}
	}
	
	private static final int NUM_SNOWFLAKES = 40;
	private final Snowflake[] snowflakes = new Snowflake[NUM_SNOWFLAKES];
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Random random = new Random();

	private volatile long fadeStartTime;
	private volatile long fadeDuration;
	private int currentAlpha = 110;
	private volatile boolean isFadingOut = false;

	public SnowfallView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setZOrderOnTop(true);

		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);

		paint.setColor(Color.WHITE);
		paint.setAlpha(currentAlpha);
	}

	public void stopAnimation() {
		isRunning = false;
	}
	
	public void startFadeOut(long duration) {
		this.fadeDuration = duration;
		this.fadeStartTime = System.currentTimeMillis();
		this.isFadingOut = true;
	}

	public void start() {
		// The guard keeps a second render thread from starting while one is running.
		if (isRunning) return;     isRunning = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	@Override
	public void run() {
		while (isRunning) {
			if (!holder.getSurface().isValid()) continue;

			if (isFadingOut) {
				long elapsed = System.currentTimeMillis() - fadeStartTime;
				// Alpha falls linearly from 110: with a 1000 ms fade, 250 ms in gives progress
				// 0.25 and alpha (int)(0.75 * 110) = 82; at progress 1 the loop ends after one
				// last cleared, empty frame.
				float progress = (float) elapsed / fadeDuration;

				if (progress >= 1.0f) {
					currentAlpha = 0;
					isRunning = false; 				
				} else {
					currentAlpha = (int) ((1.0f - progress) * 110);
				}
				paint.setAlpha(currentAlpha);
			}

			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				// Clearing every frame is what erases the previous flake positions on the
				// transparent surface.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				if (currentAlpha > 0) {
					for (int i = 0; i < NUM_SNOWFLAKES; i++) {
						Snowflake s = snowflakes[i];
						// Flakes are created lazily once the view has its size
						if (s == null) {
							s = new Snowflake(getWidth(), getHeight());
							snowflakes[i] = s;
						}
						s.fall();
						canvas.drawCircle(s.x, s.y, s.size, paint);
					}
				}

				holder.unlockCanvasAndPost(canvas);
			}

			try {
				Thread.sleep(16);
			} catch (InterruptedException ignored) {}
		}
	}

}
