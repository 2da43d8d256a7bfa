/*
 * Starts NewsServer on the stubs folder, which also sets this JVM's proxies, and registers
 * BibleProvider under VerseProvider.AUTHORITY before the activity is built, so both can answer its
 * first requests. It then runs the main looper until the grid shows cards. Next it prints the
 * title, every drawer label and each card's title and snippet, draws the whole window into a
 * bitmap, and finally stops the server.
 */
package org.lanridex.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanridex.app.R;
import org.lanridex.app.ac.MainActivity;
import org.lanridex.stubs.BibleProvider;
import org.lanridex.stubs.NewsServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import yuku.alkitabintegration.provider.VerseProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: Robolectric, the Android host here, creates App from the manifest
 * and starts the launcher MainActivity against the news-server stand-in; this prints what the
 * first screen shows and saves it as target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test public void start() throws Exception {
		NewsServer news = new NewsServer(new File("stubs")).start();
		Robolectric.setupContentProvider(BibleProvider.class, VerseProvider.AUTHORITY);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		RecyclerView grid = activity.findViewById(R.id.grid);
		// Polls every 50 ms for up to 15 seconds, idling the main looper so that posted results
		// reach the views. If the grid never fills, the printout simply lists no cards.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && (grid == null || grid.getChildCount() == 0); Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			grid = activity.findViewById(R.id.grid);
		}

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView drawer = activity.findViewById(R.id.drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			System.out.println("Drawer: " + ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(android.R.id.text1)).getText());
		}
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			View card = grid.getChildAt(i);
			System.out.println("Card: " + ((TextView) card.findViewById(R.id.tTitle)).getText() + " | " + ((TextView) card.findViewById(R.id.tSnippet)).getText());
		}

		View root = activity.getWindow().getDecorView();
		// The decor view is drawn at the size it was laid out with, into an ARGB_8888 bitmap saved
		// as PNG; PNG is lossless, so the quality of 100 is ignored.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
		news.stop();
	}
}
