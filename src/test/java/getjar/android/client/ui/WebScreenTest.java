/*
 * Checks GetJarWeb, which shows store pages in a WebView. The start address from the intent gets
 * gjclnt=1 added, the user agent comes from an override, .apk links go to APKInstallActivity, menu
 * items and the back key navigate, and a lost connection offers the wireless settings. setUp
 * builds the activity with START as its data before each test, and loaded() reads the last URL the
 * WebView shadow recorded.
 */
package getjar.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import getjar.android.client.APKInstallActivity;
import getjar.android.client.R;
import getjar.android.client.TestSupport;
import getjar.android.client.global.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	/**
	 * START already has a query, so the client parameter is expected after "&"; an address with no
	 * query gets "?gjclnt=1" instead.
	 */
	private static final String START = "http://m.appstore.example/start?webappID=123";
	private final Application app = RuntimeEnvironment.getApplication();
	private GetJarWeb activity;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The override is a key=value string; the test ties userAgentToUse to the WebView's user
		// agent string.
		TestSupport.override("userAgentToUse=TestAgent/1.0");
		// Set before the activity is built; the connectivity test later changes state only through
		// a broadcast.
		Session.isConnected = true;
		activity = Robolectric.buildActivity(GetJarWeb.class, new Intent(app, GetJarWeb.class).setData(Uri.parse(START))).setup().get();
		webView = (WebView) activity.findViewById(R.id.webview);
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void pageLoadsAsTheClientAndDownloadLinksOpenTheInstaller() {
		// Only the prefix is checked, so text after gjclnt=1 is allowed.
		assertTrue(loaded(), loaded().startsWith(START + "&gjclnt=1"));
		assertEquals("TestAgent/1.0", webView.getSettings().getUserAgentString());

		// An .apk link is split at "?": the part before goes in apkUri and the query plus the
		// client parameter in downloadArgs, for example softid=11 becomes softid=11&gjclnt=1.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://download.appstore.example/apps/sample.apk?softid=11");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(APKInstallActivity.class.getName(), install.getComponent().getClassName());
		assertEquals("http://download.appstore.example/apps/sample.apk", install.getStringExtra("apkUri"));
		assertEquals("softid=11&gjclnt=1", install.getStringExtra("downloadArgs"));

		// Other links load in the view; with no query, the parameter is added after "?".
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.appstore.example/apps");
		assertEquals("http://m.appstore.example/apps?gjclnt=1", loaded());

		Intent result = new Intent().putExtra("url", "http://m.appstore.example/apps/sample");
		// The url extra here has the same shape ReadRecommandActivity returns, and RESULT_OK makes
		// the screen load that page with the client parameter.
		activity.onActivityResult(0, Activity.RESULT_OK, result);
		assertEquals("http://m.appstore.example/apps/sample?gjclnt=1", loaded());
	}

	@Test
	public void addressWithoutQueryGetsTheClientParameterAsItsQuery() {
		activity = Robolectric.buildActivity(GetJarWeb.class, new Intent(app, GetJarWeb.class).setData(Uri.parse("http://m.appstore.example/apps"))).setup().get();
		String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://m.appstore.example/apps?gjclnt=1"));
	}

	@Test
	public void menuAndBackKeyNavigate() {
		// Home loads the start address again, with the client parameter.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		assertTrue(loaded(), loaded().startsWith(START + "&gjclnt=1"));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// Back calls goBack only while the view can go back; once it can't, the back key finishes
		// the activity instead.
		shadowOf(webView).setCanGoBack(true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitItemClosesTheScreen() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lostConnectionOffersTheWirelessSettings() {
		// No alert exists before the broadcast, so the one found afterwards comes from the
		// disconnect.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
		// Idling the main looper delivers the broadcast to the screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.configureSetting), shadowOf(dialog).getMessage().toString());
		// The positive button must start the wireless settings; the looper is idled again so the
		// click's work runs first.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
