package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import getjar.android.client.data.DBAdapterAppData;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.store();
	}

	private Intent view(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		assertEquals(APKInstallActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent.setClassName(app, APKInstallActivity.class.getName());
	}

	private Intent extras(String apkUri, String downloadArgs) {
		return new Intent(app, APKInstallActivity.class).putExtra("apkUri", apkUri).putExtra("downloadArgs", downloadArgs);
	}

	private Intent nextActivity() throws InterruptedException {
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getData() != null);
		return next[0];
	}

	private String dialogMessage() throws InterruptedException {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadedApkIsCachedItsArgsStoredAndTheInstallerStarted() throws Exception {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Robolectric.buildActivity(APKInstallActivity.class,
				view("getjar://download.appstore.example/apps/sample.apk?softid=11&verid=12&fileid=13")).setup();

		Intent install = nextActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "getjar/cache"), apk.getParentFile());
		assertEquals(546, apk.length());
		Map<String, String> args = new DBAdapterAppData(app).downloadArgsLoadMap("com.example.sample");
		assertEquals("11", args.get("softid"));
		assertEquals("13", args.get("fileid"));
	}

	@Test
	public void storeLinkRedirectedToMarketStoresArgsUnderItsIdAndOpensMarket() throws Exception {
		Robolectric.buildActivity(APKInstallActivity.class, view("http://m.appstore.example/gjclnt/notes?softid=5")).setup();

		Intent market = nextActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.notes", market.getDataString());
		assertEquals("5", new DBAdapterAppData(app).downloadArgsLoadMap("com.example.notes").get("softid"));
	}

	@Test
	public void errorPathsShowTheirDialogs() throws Exception {
		String apk = "http://download.appstore.example/apps/sample.apk";
		APKInstallActivity activity = Robolectric.buildActivity(APKInstallActivity.class, extras(apk, "softid=11")).setup().get();
		assertEquals(app.getString(R.string.mustAllowNonMarketApps), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, settings.getAction());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertNotNull(nextActivity().getData());

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(APKInstallActivity.class, extras("market://details?name=x", "softid=11")).setup();
		assertEquals(String.format(app.getString(R.string.badMarketURL), "market://details?name=x"), dialogMessage());

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(APKInstallActivity.class, extras(apk.replace("sample", "missing"), "softid=11")).setup();
		assertEquals(app.getString(R.string.badDownload), dialogMessage());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
	}
}
