package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.ui.GetJarWeb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void launchCountsInPrefsStartsServiceAndOpensStoreWithParameters() throws Exception {
		TestSupport.override("urlMain=http://m.appstore.example/start");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		SharedPreferences prefs = app.getSharedPreferences("GetJarClientPrefs", 0);
		assertEquals(2, prefs.getInt("LaunchCount", 0));
		assertTrue(prefs.contains("InstallTime"));
		assertTrue(prefs.contains("FirstRunFlag"));
		assertEquals(GetJarServiceWorker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Intent first = shadowOf(app).getNextStartedActivity();
		assertEquals(GetJarWeb.class.getName(), first.getComponent().getClassName());
		String url = first.getDataString();
		assertTrue(url, url.startsWith("http://m.appstore.example/start/?webappID=123&firstRun=1&userID="));
		assertTrue(url, url.matches(".*&timeFromInstall=\\d+&launchCount=1&version=1&platform=6"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void bootBroadcastAsksForTheService() {
		new ServiceMonitor().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(GetJarServiceWorker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
