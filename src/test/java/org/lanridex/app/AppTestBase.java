package org.lanridex.app;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.lanridex.stubs.NewsServer;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh news-server stand-in, with a fresh App.getServer().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected NewsServer news;

	@Before public void startNews() throws Exception {
		news = new NewsServer(new File("stubs")).start();
		// App keeps its RealServer in a static field, which outlives the test's cache dir
		Field server = App.class.getDeclaredField("server");
		server.setAccessible(true);
		server.set(null, null);
	}

	@After public void stopNews() {
		news.stop();
	}

	/** Runs the main looper until the condition holds, while background requests answer. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
		}
		fail("timed out");
	}
}
