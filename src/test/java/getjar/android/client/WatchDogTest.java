/*
 * Checks that the crash report GetJarWatchDog writes after Init carries lines logged earlier
 * through Logger, filtered by each logger's level, along with the package name and the exception.
 * The test logs through two loggers, calls createReport once, then reads the single .report file
 * from the app's files directory.
 */
package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import getjar.android.client.global.Constants;
import getjar.android.client.global.GetJarWatchDog;
import getjar.android.client.global.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void loggedLinesAtTheLoggersLevelReachTheCrashReport() throws Exception {
		// Init comes before any logging and before createReport, the order this test exercises.
		GetJarWatchDog.getInstance().Init(app);
		// With this logger at WARNING, the error line is expected in the report and the debug line
		// is not, so debug falls below this logger's threshold.
		Logger warnings = new Logger(Constants.WARNING, this);
		warnings.error("disk full");
		warnings.debug("dropped detail");
		// Built without a level, this logger's verbose line is still expected in the report.
		new Logger(this).verbose("every detail");

		GetJarWatchDog.getInstance().createReport(new IllegalStateException("boom"));

		// Only names ending in .report are kept, so other files in the files directory don't
		// count; exactly one is expected from the one createReport call.
		File[] reports = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".report"));
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()));
		assertTrue(report, report.contains("Package : getjar.android.client"));
		// Both loggers were given this, and their lines are expected under the prefix
		// "WatchDogTest: ".
		assertTrue(report, report.contains("WatchDogTest: disk full"));
		assertTrue(report, report.contains("WatchDogTest: every detail"));
		assertFalse(report, report.contains("dropped detail"));
		assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
	}
}
