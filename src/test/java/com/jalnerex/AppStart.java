/*
 * A single Robolectric test with native graphics. It drives the app to its main screen through
 * TestSupport, renders the window's decor view into an ARGB_8888 bitmap and writes that bitmap out
 * as a PNG. The stub server is started before the launch and stopped after the file has been
 * written.
 */
package com.jalnerex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalnerex.readtxt.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (mvn -Pstart test, not part of the test run): the stub server up, MainActivity launched
 * as the launcher would, past the cover and the first run, and the main screen saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		MainActivity activity = TestSupport.launchMain().get();
		View root = activity.getWindow().getDecorView();
		// The decor view has been laid out by this point, so its size gives the bitmap's size. A
		// zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The build.dir system property chooses the folder, falling back to target when it is
		// unset.
		File out = new File(System.getProperty("build.dir", "target"), "main-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("main screen: " + out.getAbsolutePath());
		TestSupport.stopServer();
	}
}
