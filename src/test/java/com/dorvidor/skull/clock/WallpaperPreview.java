/*
 * Runs the wallpaper's own engine under Robolectric on a Surface that draws into an in-memory
 * bitmap, so its frames can be counted and inspected without a device. Screen plays the system's
 * part in a fixed order: it attaches itself to the engine's surface holder, allows drawing, then
 * reports the surface as created, sized and visible. The run test lets the clock tick, stops the
 * engine, and saves the last frame as a PNG.
 */
package com.dorvidor.skull.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the system's part for the live wallpaper under Robolectric, lets its clock tick
 * a few seconds and writes the last frame to target/wallpaper.png (size from -Dsize=WxH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview {

	/** The service's own engine, shown on a surface that draws into a bitmap and counts the frames posted. */
	static class Screen extends Surface {
		/**
		 * A field initialiser runs before the constructor body, so the engine already exists when
		 * the constructor wires it up.
		 */
		final WallpaperAdapter.LiveWallpaperEngine engine = (WallpaperAdapter.LiveWallpaperEngine) Robolectric
				.setupService(WallpaperAdapter.class).onCreateEngine();
		final Bitmap bitmap;
		int frames;

		Screen(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			SurfaceHolder holder = engine.getSurfaceHolder();
			((BaseSurfaceHolder) holder).mSurface = this;
			// Set by hand because no system connection grants drawing under Robolectric.
			ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
			engine.onSurfaceCreated(holder);
			engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
			engine.onVisibilityChanged(true);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each frame gets a fresh canvas on the same bitmap, so it always holds the latest
			// frame; the dirty rectangle is ignored.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}
	}

	@Test
	public void run() throws Exception {
		// A size without an "x" or with a non-number fails here with an exception.
		String[] size = System.getProperty("size", "720x1280").split("x");
		Screen screen = new Screen(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Hiding and destroying first ensures no frame is still being drawn or posted while the
		// bitmap is saved.
		screen.engine.onVisibilityChanged(false);
		screen.engine.onSurfaceDestroyed(screen.engine.getSurfaceHolder());
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
