package getjar.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here (not run as a test by default): starts the launcher activity, or an
 * ACTION_VIEW intent for -Dapp.url resolved through the manifest, or the component -Dapp.component;
 * copies -Dapp.sdcard onto the emulated sdcard and puts the -Dapp.secure settings; then creates each
 * activity and service the app starts, for -Dapp.seconds, and prints the log, each screen, dialog
 * and notification. As the user, it taps the notification titled -Dapp.tap and clicks the view
 * with id -Dapp.click; as a browser, it reads a content: URL and prints the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private final Set<Object> shown = new HashSet<>();
	private final List<Activity> activities = new ArrayList<>();
	private final Map<WebView, String> pages = new HashMap<>();
	private int startId = 0;
	private String click = System.getProperty("app.click");

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		TestSupport.queueTasks();
		String sdcard = System.getProperty("app.sdcard");
		if (sdcard != null) TestSupport.copy(new File(sdcard).toPath(), Environment.getExternalStorageDirectory().toPath());
		for (String setting : System.getProperty("app.secure", "").split(",")) {
			if (setting.contains("=")) Settings.Secure.putString(app.getContentResolver(), setting.split("=")[0], setting.split("=")[1]);
		}
		String url = System.getProperty("app.url");
		String component = System.getProperty("app.component");
		Intent intent;
		if (component != null) {
			intent = new Intent(app, Class.forName(component));
			if (url != null) intent.setData(Uri.parse(url));
		} else if (url != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		Class<?> type = resolve(intent);
		if (url != null && url.startsWith("content:")) {
			try {
				InputStream page = app.getContentResolver().openInputStream(Uri.parse(url));
				System.out.println(page == null ? "HOST no page" : "HOST page: " + new String(page.readAllBytes()));
			} catch (Exception e) {
				System.out.println("HOST no page: " + e);
			}
		} else if (type != null && BroadcastReceiver.class.isAssignableFrom(type)) {
			((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else {
			open(intent);
		}
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 10);
		while (System.currentTimeMillis() < end) {
			TestSupport.runTasks();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
			while ((next = shadowOf(app).getNextStartedService()) != null) open(next);
			report();
			click();
			Thread.sleep(100);
		}
	}

	private Class<?> resolve(Intent intent) throws ClassNotFoundException {
		if (intent.getComponent() != null) return Class.forName(intent.getComponent().getClassName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) return null;
		return Class.forName(info.activityInfo.name);
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<?> type = resolve(intent);
		if (type == null) {
			System.out.println("HOST outside the app: " + intent + " " + intent.getDataString() + " " + intent.getExtras());
		} else if (Activity.class.isAssignableFrom(type)) {
			System.out.println("HOST screen " + type.getSimpleName() + " " + intent.getDataString() + " " + intent.getExtras());
			activities.add(Robolectric.buildActivity((Class<Activity>) type, intent).setup().get());
		} else if (Service.class.isAssignableFrom(type)) {
			ServiceController<?> service = services.get(type);
			if (service == null) {
				System.out.println("HOST service " + type.getSimpleName());
				service = Robolectric.buildService((Class<Service>) type, intent).create();
				services.put(type, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void click() {
		if (click == null || activities.isEmpty()) return;
		View view = activities.get(activities.size() - 1).findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
		if (view != null && view.getVisibility() == View.VISIBLE) {
			System.out.println("HOST click " + click);
			click = null;
			view.performClick();
		}
	}

	private void report() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && shown.add(dialog)) {
			CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
			System.out.println("HOST dialog: " + message);
		}
		for (Activity activity : activities) {
			pages(activity, activity.getWindow().getDecorView());
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && shown.add("toast " + ShadowToast.shownToastCount())) System.out.println("HOST toast: " + toast);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (shown.add(n)) {
				System.out.println("HOST notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
				if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).equals(System.getProperty("app.tap"))) {
					System.out.println("HOST tap notification");
					open(shadowOf(n.contentIntent).getSavedIntent());
				}
			}
		}
	}

	private void pages(Activity activity, View view) {
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			if (url != null && !url.equals(pages.put((WebView) view, url))) {
				System.out.println("HOST " + activity.getClass().getSimpleName() + " loads " + url);
			}
		} else if (view instanceof ListView) {
			Adapter adapter = ((ListView) view).getAdapter();
			if (adapter != null && shown.add(adapter + " " + adapter.getCount())) {
				for (int i = 0; i < adapter.getCount(); i++) {
					System.out.println("HOST " + activity.getClass().getSimpleName() + " row " + i + ": " + texts(adapter.getView(i, null, (ViewGroup) view)));
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pages(activity, ((ViewGroup) view).getChildAt(i));
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		String texts = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
