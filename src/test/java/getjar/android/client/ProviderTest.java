package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import getjar.android.client.data.AppData;
import getjar.android.client.global.Session;

import java.io.FileInputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppDataCP provider;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.store();
		provider = Robolectric.setupContentProvider(AppDataCP.class, "getjar.android.client");
	}

	private ParcelFileDescriptor open(String path) throws Exception {
		return provider.openFile(Uri.parse("content://getjar.android.client/" + path), "r");
	}

	@Test
	public void listingPagePostsClientInfoAndEachAppsMetadata() throws Exception {
		Session.setContext(app);
		Session.dbConnection.appDataUpsert(new AppData("com.example.sample", AppData.AppStatus.INSTALLED, 3, "1.2", "8", 0, "Sample", null));
		Session.dbConnection.downloadArgsUpsert("com.example.sample", "softid=11&verid=12&");

		ParcelFileDescriptor page = open("list?msgPage=http%3A%2F%2Fm.appstore.example%2Fmsg%2F");
		String html = new String(new FileInputStream(page.getFileDescriptor()).readAllBytes());
		assertTrue(html, html.contains("escape('{\"GetJarClientAppInfo\":{"));
		assertTrue(html, html.contains("\"gjClientVerCode\":\"1\""));
		assertTrue(html, html.contains("\"packageName\":\"com.example.sample\""));
		assertTrue(html, html.contains("\"softId\":\"11\""));
	}

	@Test
	public void commandsRunAnAppStartAnInstallOrAnswerNothing() throws Exception {
		assertNull(open("run/getjar.android.client"));
		Intent run = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, run.getAction());
		assertEquals(Main.class.getName(), run.getComponent().getClassName());

		assertNull(open("uri/" + URLEncoder.encode("http://download.appstore.example/apps/Sample.apk", "UTF-8")
				+ "/args/" + URLEncoder.encode("softid=11&token=AbC", "UTF-8")));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("http://download.appstore.example/apps/Sample.apk", install.getStringExtra("apkUri"));
		assertEquals("softid=11&token=AbC", install.getStringExtra("downloadArgs"));

		assertNull(open("installcheck"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
