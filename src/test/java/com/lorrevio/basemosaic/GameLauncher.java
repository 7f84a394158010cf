/*
 * Starts the game named by the gamenumber system property, defaulting to 01, with the same intent
 * extra and screen the tests use, and renders it with native graphics. It idles the main looper
 * for two seconds so the screen settles. It then copies the window into an ARGB bitmap through
 * PixelCopy, idling again so the copy's callback runs, and writes it as a PNG under target/,
 * relative to the working directory.
 */
package com.lorrevio.basemosaic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Starts game -Dgamenumber=NN as Android would and saves its screen under target/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {
	@Test
	public void start() throws Exception {
		// Passed on the command line as -Dgamenumber=NN.
		String szGameNumber = System.getProperty("gamenumber", "01");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseMosaicGameActivity.class)
				.putExtra("gamenumber", szGameNumber);
		BaseMosaicGameActivity activity = Robolectric.buildActivity(BaseMosaicGameActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// The copy finishes through the main looper, so the idle call below is needed before the
		// bitmap is written.
		PixelCopy.request(activity.getWindow(), bitmap, result -> {}, new Handler(Looper.getMainLooper()));
		shadowOf(Looper.getMainLooper()).idle();

		File file = new File("target/game" + szGameNumber + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of game " + szGameNumber + ": " + file.getAbsolutePath());
	}
}
