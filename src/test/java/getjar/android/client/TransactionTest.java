package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import getjar.android.client.data.AppData;
import getjar.android.client.event.PullMessagesEvent;
import getjar.android.client.global.EventListener;
import getjar.android.client.global.EventManager;
import getjar.android.client.global.Session;
import getjar.android.client.transaction.AsyncTransaction;
import getjar.android.client.transaction.FileUpload;
import getjar.android.client.transaction.LogToServer;
import getjar.android.client.transaction.PullMessages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.store();
	}

	private void storeApp() {
		Session.setContext(app);
		Session.dbConnection.appDataUpsert(new AppData("com.a", AppData.AppStatus.INSTALLED, 3, "1.2", "8", 0, "A", null));
		Session.dbConnection.downloadArgsUpsert("com.a", "softid=9&");
	}

	@Test
	public void metadataAnswered200IsMarkedSynced() throws Exception {
		storeApp();
		new LogToServer(app).run();
		assertTrue(Session.dbConnection.appDataLoadUnsynced().isEmpty());
		String report = TestSupport.request("metadata.php");
		assertTrue(report, report.startsWith("GET client.example/client/metadata.php?"));
		assertTrue(report, report.contains("&softid=9&packageName=com.a&status=INSTALLED&versionCode=3&versionName=1.2&appLabel=A&targetSDK=8&installTime="));
	}

	@Test
	public void metadataWhoseReportFailsStaysUnsynced() throws Exception {
		TestSupport.override("urlMetadataTarget=http://client.example:1/client/metadata.php");
		storeApp();
		new LogToServer(app).run();
		assertEquals(1, Session.dbConnection.appDataLoadUnsynced().size());
	}

	@Test
	public void failedTransactionWaitingToRetryDoesNotHoldUpTheNext() throws Exception {
		storeApp();
		ShadowPausedAsyncTask.overrideExecutor(null);
		new AsyncTransaction() {
			public StringBuffer run() throws IOException {
				throw new IOException("network unavailable");
			}
		}.execute();
		new LogToServer(app).execute();
		TestSupport.waitFor(() -> TestSupport.request("metadata.php") != null);
	}

	/** Pulls the messages, with a one-shot listener before the one that collects them. */
	private List<NotificationMsg> pull() throws Exception {
		storeApp();
		final List<NotificationMsg> received = new ArrayList<NotificationMsg>();
		final EventManager events = Session.getInstance().getEventManager();
		events.addEventListener(new EventListener<PullMessagesEvent>() {
			public boolean onEvent(PullMessagesEvent event) {
				events.removeEventListener(this);
				return true;
			}
		});
		events.addEventListener(new EventListener<PullMessagesEvent>() {
			public boolean onEvent(PullMessagesEvent event) {
				received.addAll(event.getMessages());
				return true;
			}
		});
		new PullMessages(app).execute();
		TestSupport.waitFor(() -> !received.isEmpty());
		return received;
	}

	@Test
	public void installUrlWithoutUpgradeFlagIsAPlainInstall() throws Exception {
		Files.write(new File(TestSupport.store(), "client/plain.xml").toPath(), ("<messages><androidMessage>"
				+ "<installUrl>getjar://download.appstore.example/apps/notes.apk</installUrl></androidMessage></messages>").getBytes());
		TestSupport.override("urlMsgTarget=http://client.example/client/plain.xml");
		List<NotificationMsg> received = pull();
		assertEquals("getjar://download.appstore.example/apps/notes.apk", received.get(0).getInstallUrl());
		assertFalse(received.get(0).getIsUpgrade());
	}

	@Test
	public void pulledMessagesAreParsedAndDispatched() throws Exception {
		List<NotificationMsg> received = pull();
		assertEquals(2, received.size());
		assertEquals("New apps", received.get(0).getNotificationContentTitle());
		assertEquals(null, received.get(0).getInstallUrl());
		assertEquals("getjar://download.appstore.example/apps/sample.apk?softid=11&verid=12&fileid=13", received.get(1).getInstallUrl());
		assertTrue(received.get(1).getIsUpgrade());
		String pull = TestSupport.request("messages.xml");
		assertTrue(pull, pull.contains("&p1=com.a&v1=3&softid1=9"));
	}

	@Test
	public void uploadedFileArrivesAtTheStore() throws Exception {
		File file = new File(app.getFilesDir(), "crash.report");
		Files.write(file.toPath(), "report body".getBytes());
		new FileUpload(file.getAbsolutePath()).execute();
		File uploaded = new File(TestSupport.store(), "uploads/crash.report");
		TestSupport.waitFor(uploaded::exists);
		assertEquals("report body", new String(Files.readAllBytes(uploaded.toPath())));
	}
}
