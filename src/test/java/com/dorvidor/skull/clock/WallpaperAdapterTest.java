/*
 * Tests that the live wallpaper service is found by the wallpaper picker and that its engine draws
 * frames at the right moments and with the right layout. Each test builds a
 * WallpaperPreview.Screen, which calls the engine's lifecycle the way the system would and counts
 * the frames posted to its bitmap. The tests then advance Robolectric's main looper to run the
 * engine's posted frames, and check the frame count or sample single pixels of the last frame
 * drawn.
 */
package com.dorvidor.skull.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperAdapterTest {
	// Colours of the placeholder art in src/main/res/drawable-nodpi.
	static final int PNG1 = 0xFF203040, PNG2 = 0xFF402030, DIAL = 0xFFEEEEDD;
	static final int HOUR = 0xFF2040C0, MINUTE = 0xFF20A040, SECOND = 0xFFE02020;

	@Test
	public void thePickerFindsTheWallpaperAndItsEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// GET_META_DATA is requested because building a WallpaperInfo below reads the service's
		// wallpaper meta-data.
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		assertEquals(WallpaperAdapter.class.getName(), new WallpaperInfo(app, found.get(0)).getServiceName());
		assertTrue(Robolectric.setupService(WallpaperAdapter.class)
				.onCreateEngine() instanceof WallpaperAdapter.LiveWallpaperEngine);
	}

	@Test
	public void visibleDrawsAFrameAtOnceThenOneASecond() {
		// The Screen constructor makes the engine visible, which queues the first frame on the
		// main looper without drawing it yet.
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(720, 1280);
		ShadowLooper.idleMainLooper();
		assertEquals(1, screen.frames);
		// Three more seconds run three more frames, so the engine reposts itself once a second: 1
		// + 3 = 4.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(4, screen.frames);
	}

	@Test
	public void hidingDropsThePendingFrameAndDestroyingStopsTheLoop() {
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(720, 1280);
		// Hidden before the looper ever runs, so the frame queued by the constructor must be
		// dropped, not just delayed.
		screen.engine.onVisibilityChanged(false);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, screen.frames);
		screen.engine.onVisibilityChanged(true);
		ShadowLooper.idleMainLooper();
		// Showing again drew exactly one frame; after the surface is destroyed the following three
		// seconds must add none.
		screen.engine.onSurfaceDestroyed(screen.engine.getSurfaceHolder());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, screen.frames);
	}

	@Test
	public void aScrollDrawsOneFrameAtOnce() {
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(720, 1280);
		screen.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -360, 0);
		// The count is already 1 without idling the looper, so a scroll draws at once rather than
		// posting a frame.
		assertEquals(1, screen.frames);
		// While the system allows no drawing, lockCanvas gives no canvas: nothing is drawn or posted.
		ReflectionHelpers.setField(screen.engine, "mDrawingAllowed", false);
		screen.engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -540, 0);
		assertEquals(1, screen.frames);
	}

	@Test
	public void theFrameHasThePictureBandAndTheHandsAtTheTime() {
		// A fixed zone and clock make the hand positions the same on every run.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		SystemClock.setCurrentTimeMillis(1893490245000L); // 2030-01-01 09:30:45 UTC
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(720, 1280);
		ShadowLooper.idleMainLooper();
		Bitmap frame = screen.bitmap;
		// The picture fills rows 100-1179 exactly.
		assertEquals(0, frame.getPixel(5, 99));
		assertEquals(PNG1, frame.getPixel(5, 100));
		assertEquals(PNG1, frame.getPixel(5, 1179));
		assertEquals(0, frame.getPixel(5, 1180));
		// The dial, 600 across, is centred at (360, 640).
		assertEquals(PNG1, frame.getPixel(57, 640));
		assertEquals(DIAL, frame.getPixel(63, 640));
		assertEquals(PNG1, frame.getPixel(360, 337));
		assertEquals(DIAL, frame.getPixel(360, 343));
		// Hour hand halfway between 9 and 10, minute hand down, second hand left.
		assertEquals(HOUR, frame.getPixel(263, 614));
		assertEquals(MINUTE, frame.getPixel(360, 840));
		assertEquals(SECOND, frame.getPixel(110, 640));
	}

	@Test
	public void aStoredIdPicksTheNextPicture() {
		// The preference is committed before the Screen is built, so the engine sees it from its
		// first frame.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("id", 1).commit();
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(720, 1280);
		ShadowLooper.idleMainLooper();
		assertEquals(PNG2, screen.bitmap.getPixel(5, 100));
	}

	@Test
	public void aScreenNarrowerThanTheDialShrinksTheClockToItsWidth() {
		WallpaperPreview.Screen screen = new WallpaperPreview.Screen(480, 1280);
		ShadowLooper.idleMainLooper();
		// Scale min(480 / 600, 1280 / 600) = 0.8 about (240, 640): the dial's top moves to row 400.
		assertEquals(PNG1, screen.bitmap.getPixel(240, 397));
		assertEquals(DIAL, screen.bitmap.getPixel(240, 403));
	}
}
