package com.brilarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric and
 * writes a screenshot of its window to target/screenshot.png; with brilarix.start.record (seconds)
 * it first records that long into the armed track. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartScreen {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String record = System.getProperty("brilarix.start.record");
		if (record != null) {
			// Records that many seconds into the armed track, from brilarix.device.input.
			int pixels = (int) (Float.parseFloat(record) * 50 * BrilarixActivity.pixelsPerFrame);
			long end = System.currentTimeMillis() + 10000 + (long) (Float.parseFloat(record) * 1000);
			activity.findViewById(com.brilarix.lite.R.id.main_button_record).performClick();
			while (BrilarixActivity.trackViews[0].getCenterIndex() < pixels && System.currentTimeMillis() < end) {
				Thread.sleep(250);
				shadowOf(Looper.getMainLooper()).idle();
			}
			activity.findViewById(com.brilarix.lite.R.id.main_button_stop).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
