package com.ixvenia.dialasong2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app as Android would, with Robolectric as the host, against the song server
 * of stubs/ (README). Launches MainActivity, runs the services it asks for until the playlist is
 * loaded and the first song prepared (60 s at most), saves the main screen as
 * target/main-screen.png and closes the screen as a user leaving it would.
 * Run with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to the console, so the app's own log lines appear beside
		// the test's.
		ShadowLog.stream = System.out;
		Host host = new Host();
		ActivityController<MainActivity> screen = host.launch();
		// && binds tighter than ||, so the wait ends when both PLIST_LOADED and PREPARED have
		// arrived, or when ABORT arrives alone.
		host.await(() -> host.broadcasts.contains("PLIST_LOADED") && host.broadcasts.contains("PREPARED")
				|| host.broadcasts.contains("ABORT"), 60000);
		host.await(() -> screen.get().mSongTextView.getVisibility() != View.VISIBLE, 5000);
		View view = screen.get().getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("RunApp::run broadcasts " + host.broadcasts + ", screen saved as target/main-screen.png");
		// Lifecycle steps in the order Android uses when a user leaves.
		screen.pause().stop().destroy();
		host.pump();
		host.shutdown();
	}
}
