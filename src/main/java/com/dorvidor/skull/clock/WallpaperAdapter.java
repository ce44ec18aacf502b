/*
 * Draws a live wallpaper: a background picture chosen through a stored preference, with an analog
 * clock drawn over it and redrawn about once a second while the wallpaper is visible. The engine
 * loads the dial and hand drawables once, and onSurfaceChanged records the surface size that
 * drawFrame lays everything out from. onVisibilityChanged sets mChanged and posts a runnable that
 * calls drawFrame and then iteration, which reposts it while mChanged stays true.
 * onSurfaceDestroyed clears mChanged and removes the pending callback, which ends that loop.
 */
package com.dorvidor.skull.clock;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

public class WallpaperAdapter extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine(getResources());
	}

	public class LiveWallpaperEngine extends Engine  {
		private float mHour;
		public SharedPreferences prefs;
		public Drawable mdrawable;
		private float mMinutes;
		private boolean mChanged;
		private float mSeconds;
		private Time mCalendar;
		public int position;
		private int realHeight;
		private int realWidth;
		private Drawable mHourHand;
		private Drawable mMinuteHand;
		private Drawable mSecondHand;
		private Drawable mDial;
		private int clock_w;
		private int clock_h;
		private int pictureTop;
		private int pictureHeight;
		private int mNumeroFondo;
		private int mNuevoFondo;

		/**
		 * Locks the surface canvas and paints the picture band, the dial, and the hour, minute and
		 * second hands in that order.
		 */
		public void drawFrame() {
			// Picture band height is 1.5 times the width and is centred vertically; for 720x1280,
			// pictureHeight = 1080 and pictureTop = 100.
			this.pictureHeight = (this.realWidth / 2) * 3;
			this.pictureTop = (this.realHeight - this.pictureHeight) / 2;
			// Half the surface size; the clock centre derived below depends on these values.
			this.clock_h = this.realHeight / 2;
			this.clock_w = this.realWidth / 2;
			// Draw BitMap
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					prefs = PreferenceManager
							.getDefaultSharedPreferences(WallpaperAdapter.this);
					// The stored "id" value falls back to position; a stored 0 selects the
					// drawable named "png1".
					mNumeroFondo = prefs.getInt("id", position);
					mNuevoFondo = mNumeroFondo + 1;
					int id = getResources().getIdentifier(
							String.format("png%s", mNuevoFondo), "drawable",
							getPackageName());
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							id, opts);
					// Stretches the picture to the full surface width and the band height, with no
					// filtering, and draws it at the band's top.
					bitmap = Bitmap.createScaledBitmap(bitmap, this.realWidth,
							this.pictureHeight,false);
					c.drawBitmap(bitmap, 0, this.pictureTop, null);
				}
				// END Draw BitMap
				if (c == null)
					return;
				// Draw the clock
				int width = this.clock_w;
				int height = this.clock_h;

				// For a 720x1280 surface: x = (720-360)*2 = 720 and y = (1280-640)*2 = 1280, so w
				// = 360 and h = 640 is the surface centre.
				final int x = (realWidth - width) * 2;
				final int y = (realHeight - height) * 2;

				int w = x / 2;
				int h = y / 2;
				mCalendar = new Time();
				mCalendar.setToNow();
				mHour = mCalendar.hour;
				mMinutes = mCalendar.minute;
				mSeconds = mCalendar.second;
				float scale = 1.0f;

				final Drawable image = mDial;
				final int IW = image.getIntrinsicWidth();
				final int IH = image.getIntrinsicHeight();

				boolean scaled = false;

				// Shrink the clock when the dial is wider than the available area
				if (x < IW) {
					// Uses the smaller of the two ratios so the dial fits both ways; an 800x800
					// dial on 720x1280 gives min(0.9, 1.6) = 0.9. Only the width triggers this,
					// and scaling about (w, h) keeps the centre in place.
					scale = Math.min((float) x / IW, (float) y
							/ IH);
					scaled = true;
					c.save();
					c.scale(scale, scale, w, h);
				}
				// Bounds are set only while mChanged is true, centring each drawable on (w, h) at
				// its intrinsic size.
				if (mChanged) {
					image.setBounds(w - IW / 2, h - IH / 2, w + IW / 2, h + IH
							/ 2);
				}
				image.draw(c);
				c.save();
				// Rotacion de la Aguja Hora
				c.rotate((60 * mHour + mMinutes) / 720f * 360, w, h);
				final Drawable HourHand = mHourHand;
				if (mChanged) {
					HourHand.setBounds(w - HourHand.getIntrinsicWidth() / 2, h
							- HourHand.getIntrinsicHeight() / 2, w
							+ HourHand.getIntrinsicWidth() / 2, h
							+ HourHand.getIntrinsicHeight() / 2);

				}
				HourHand.draw(c);
				/* FIN Aguja Hora */
				c.restore();
				/* Init Aguja Minutos */
				c.save();
				// Moves 6 degrees per whole minute; seconds are not added, so this hand steps once
				// a minute.
				c.rotate((mMinutes / 60) * 360, w, h);
				final Drawable minuteHand = mMinuteHand;
				if (mChanged) {
					minuteHand.setBounds(w - minuteHand.getIntrinsicWidth() / 2,
							h - minuteHand.getIntrinsicHeight() / 2, w
									+ minuteHand.getIntrinsicWidth() / 2, h
									+ minuteHand.getIntrinsicHeight() / 2);
				}
				minuteHand.draw(c);
				c.restore();
				/* Init Aguja Segundos */
				c.save();
				// Moves 6 degrees per second.
				c.rotate((mSeconds / 60) * 360, w, h);
				final Drawable secondHand = mSecondHand;
				if (mChanged) {
					secondHand.setBounds(
							w - secondHand.getIntrinsicWidth() / 2,
							h - secondHand.getIntrinsicHeight() / 2,
							w + secondHand.getIntrinsicWidth() / 2, h
									+ secondHand.getIntrinsicHeight() / 2);

				}
				secondHand.draw(c);
				c.restore();
				c.save();

				// Undoes the save made before the scale, so the next frame starts unscaled.
				if (scaled) {
					c.restore();
				}

			} finally {
				// Posts only a canvas that was locked; being in finally, it also posts when
				// drawing throws.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

		}

		private final Handler mHandler = new Handler();
		/**
		 * Each run draws one frame, then schedules the next.
		 */
		private final Runnable runLiveWallPaper = new Runnable() {
			public void run() {
				drawFrame();
				iteration();
			}
		};

		/**
		 * Loads the dial and hand drawables once; every frame reuses them.
		 */
		public LiveWallpaperEngine(Resources resources) {
			if (mDial == null) {
				mDial = resources.getDrawable(R.drawable.clock);
			}
			if (mHourHand == null) {
				mHourHand = resources.getDrawable(R.drawable.hora);
			}
			if (mMinuteHand == null) {
				mMinuteHand = resources.getDrawable(R.drawable.minutos);
			}
			if (mSecondHand == null) {
				mSecondHand = resources.getDrawable(R.drawable.segundos);
			}

		}

		protected void iteration() {
			// Removing first leaves at most one queued run, even when a run is posted from several
			// places.
			mHandler.removeCallbacks(runLiveWallPaper);
			if (this.mChanged) {
				mHandler.postDelayed(runLiveWallPaper, 1000);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Logs the offsets and redraws; drawFrame does not use the offsets.
			Log.i("WallpaperEngineonOffsetsChanged", "xOffset: " + xOffset
					+ " yOffset: " + yOffset + " xOffsetStep: " + xOffsetStep
					+ " yOffsetStep: " + yOffsetStep + "xPixelOffset: "
					+ xPixelOffset + " yPixelOffset: " + yPixelOffset);
			drawFrame();
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// These sizes drive all the layout in drawFrame.
			this.realWidth = width;
			this.realHeight = height;

			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With mChanged false, iteration stops reposting.
			mChanged = false;
			mHandler.removeCallbacks(runLiveWallPaper);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// When hidden, mChanged stays true, but the pending run is removed, so the loop stops
			// until the wallpaper is visible again.
			mChanged = true;
			if (visible) {
				mHandler.post(runLiveWallPaper);
			} else {
				mHandler.removeCallbacks(runLiveWallPaper);
			}

		}

	}

}
