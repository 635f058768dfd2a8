/*
 * A single JUnit method does the work. Native graphics mode makes drawing produce real pixels, so
 * the saved image shows the laid-out views after the app's startup work has arrived.
 */
package com.bralavio.freeinternet.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: starts FreeInternetActivity as Android
 * does, lets its threads' results arrive and saves what the window shows as target/app.png.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		FreeInternetActivity activity = Robolectric.buildActivity(FreeInternetActivity.class)
				.create().start().resume().visible().get();
		// 50 rounds of 100 ms, five seconds in all, each running what the app posted to the main
		// looper.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after visible() has attached and laid it out.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// FileOutputStream creates no directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/app.png")) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
