package getjar.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import getjar.android.client.global.GetJarWatchDog;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import store.StoreServer;

/**
 * Starts the store stand-in on port 80 (once), clears the app's static state between tests and
 * queues each test's background tasks, which run in waitFor between main-looper turns.
 */
public class TestSupport {
	private static File storeDir;
	private static PausedExecutorService background;

	/** @return the folder the stand-in serves, a copy of stubs/data */
	public static synchronized File store() throws IOException {
		if (storeDir == null) {
			Path dir = Files.createTempDirectory("store");
			copy(new File("stubs/data").toPath(), dir);
			StoreServer.start(80, dir.toFile());
			storeDir = dir.toFile();
		}
		return storeDir;
	}

	/** @return the first request the stand-in got whose line holds the given part */
	public static String request(String part) {
		return StoreServer.requests.stream().filter(r -> r.contains(part)).findFirst().orElse(null);
	}

	/** Copies a folder's files into another folder. */
	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	/** Clears the static state the app keeps from one test to the next. */
	public static void reset() throws Exception {
		queueTasks();
		Session.dbConnection = null;
		Session.dbConnectionRunningApps = null;
		Session.dbEvents = null;
		Session.USER_AGENT = null;
		Session.isConnected = false;
		Session.RApps.clear();
		Session.Images.clear();
		set(Session.class, "mInstance", null);
		set(Utility.class, "overrides", null);
		set(Utility.class, "_PackageInfo", null);
		set(GetJarWatchDog.class, "S_mInstance", null);
		set(GetJarWatchDog.class, "S_mInitialized", false);
		StoreServer.requests.clear();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Writes the overrides file the app reads from the sdcard. */
	public static void override(String text) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "getjar/getjar_overrides.properties");
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	/**
	 * Queues background tasks until runTasks, as on a device, where a screen's lifecycle callbacks
	 * come in one main-looper turn and a task's answer in a later one.
	 */
	public static void queueTasks() {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Runs the main looper, then the queued background tasks, then what they posted to it. */
	public static void runTasks() {
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting background tasks work meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			runTasks();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}
}
