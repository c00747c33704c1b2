package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.text.Html;

import getjar.android.client.data.AppData;
import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.GetJarWatchDogService;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.File;
import java.nio.file.Files;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private static final String SAMPLE = "com.example.sample";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.store();
	}

	private static void startService() {
		Robolectric.buildService(GetJarServiceWorker.class).create().startCommand(0, 1);
	}

	private void installSample() {
		PackageInfo info = new PackageInfo();
		info.packageName = SAMPLE;
		info.versionCode = 3;
		info.versionName = "1.2";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = SAMPLE;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static String waitForRequest(String part) throws InterruptedException {
		TestSupport.waitFor(() -> TestSupport.request(part) != null);
		return TestSupport.request(part);
	}

	private void running(String... packages) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "sample";
		process.pkgList = packages;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void pulledMessagesBecomeNotificationsOpeningTheMessageWindow() throws Exception {
		startService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(() -> shadowOf(nm).size() == 2);

		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		Notification upgrade = notifications.get(0).extras.getString(Notification.EXTRA_TITLE).equals("New apps")
				? notifications.get(1) : notifications.get(0);
		assertEquals("Sample 1.3", upgrade.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.statusicon, upgrade.icon);
		Intent open = shadowOf(upgrade.contentIntent).getSavedIntent();
		assertEquals(NotificationUIMsg.class.getName(), open.getComponent().getClassName());
		assertEquals("Sample 1.3 is ready to install.", open.getStringExtra(NotificationUIMsg.INPUT_KEY_MSG));
		assertTrue(open.getStringExtra(NotificationUIMsg.INPUT_KEY_URL).startsWith("getjar://download.appstore.example/apps/sample.apk"));
		assertTrue(open.getBooleanExtra(NotificationUIMsg.INPUT_KEY_IS_UPGRADE, false));
	}

	@Test
	public void addedPackageIsReportedWithItsDownloadArgsAndRemovedOneAsUninstalled() throws Exception {
		startService();
		installSample();
		Session.dbConnection.downloadArgsUpsert(SAMPLE, "softid=11&");
		File cached = new File(Utility.getExternalCacheLocation(), "downloaded.apk");
		Files.copy(new File("stubs/data/apps/sample.apk").toPath(), cached.toPath());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SAMPLE)));

		String event = waitForRequest("events.php");
		assertTrue(event, event.contains("&eventType=INSTALL&"));
		assertTrue(event, event.contains("&softid=11&packageName=com.example.sample&status=INSTALLED"));
		assertEquals(AppData.AppStatus.INSTALLED, Session.dbConnection.appDataLoad(SAMPLE).getStatus());
		assertFalse(cached.exists());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SAMPLE)));
		String removed = waitForRequest("packageName=com.example.sample&status=UNINSTALLED");
		assertTrue(removed, removed.contains("/metadata.php?") && removed.contains("&uninstallTime="));
	}

	@Test
	public void appWithAStyledLabelIsReportedOnFirstStart() throws Exception {
		installSample();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SAMPLE).applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Sample</b>");
		startService();
		String report = waitForRequest("packageName=com.example.sample&status=INSTALLED");
		assertTrue(report, report.contains("&appLabel=Sample&"));
	}

	@Test
	public void watchdogStartedTwiceHoldsNoWakeLockOnceDestroyed() {
		ServiceController<GetJarWatchDogService> watchdog = Robolectric.buildService(GetJarWatchDogService.class).create();
		watchdog.startCommand(0, 1).startCommand(0, 2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		watchdog.destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void cacheCleaningDropsOldPagesAndApksOnly() throws Exception {
		File cache = Utility.getExternalCacheLocation();
		long old = System.currentTimeMillis() - 2 * 86400000L;
		File[] files = { new File(cache, "old.html"), new File(cache, "new.html"), new File(cache, "old.apk"), new File(cache, "new.apk") };
		for (int i = 0; i < files.length; i++) {
			files[i].createNewFile();
			if (i % 2 == 0) files[i].setLastModified(old);
		}
		Utility.cleanCaches(app);
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i].getName(), i % 2 == 1, files[i].exists());
		}
	}

	@Test
	public void appSeenRunningThenGoneCountsALaunchAndPushesItsUsage() throws Exception {
		installSample();
		Session.setContext(app);
		Session.dbConnection.appDataUpsert(new AppData(SAMPLE, AppData.AppStatus.INSTALLED, 3, "1.2", "8", 0, "Sample", null));
		running(SAMPLE);
		startService();
		TestSupport.waitFor(() -> Session.dbConnection.appDataLoad(SAMPLE).getLaunchCount() == 1);
		assertFalse(Session.dbConnectionRunningApps.loadAll().isEmpty());

		running();
		startService();
		String usage = waitForRequest("usage.php");
		assertTrue(usage, usage.matches(".*eventType=OPEN&usageTime=\\d+&launchCount=1&packageName=com.example.sample&versionCode=3.*"));
		assertTrue(Session.dbConnectionRunningApps.loadAll().isEmpty());
	}
}
