package getjar.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import getjar.android.client.data.AppData;
import getjar.android.client.data.DBAdapterAppData;
import getjar.android.client.data.DBAdapterEvents;
import getjar.android.client.data.Event;
import getjar.android.client.data.LaunchEvent;
import getjar.android.client.global.Utility;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void metadataIsUnsyncedAfterEachUpsertUntilMarked() {
		DBAdapterAppData db = new DBAdapterAppData(app);
		assertTrue(db.appDataIsEmpty());
		db.appDataUpsert(new AppData("com.a", AppData.AppStatus.INSTALLED, 3, "1.2", "8", 0, "A", null));
		db.appDataIncrementLaunchCount("com.a");
		assertEquals(1, db.appDataLoadUnsynced().size());

		db.appDataMarkAsSynced("com.a");
		assertTrue(db.appDataLoadUnsynced().isEmpty());

		AppData removed = db.appDataLoad("com.a");
		removed.setStatus(AppData.AppStatus.UNINSTALLED);
		db.appDataUpsert(removed);
		AppData loaded = db.appDataLoadUnsynced().get(0);
		assertEquals(AppData.AppStatus.UNINSTALLED, loaded.getStatus());
		assertEquals(Integer.valueOf(3), loaded.getVersionCode());
		assertEquals(1, loaded.getLaunchCount());
		assertNull(db.appDataLoad("com.b"));
	}

	@Test
	public void downloadArgsComeBackAsTheirMap() {
		DBAdapterAppData db = new DBAdapterAppData(app);
		assertTrue(db.downloadArgsLoadMap("com.a").isEmpty());
		db.downloadArgsUpsert("com.a", "softid=9&platform=Nexus%20One&fileid=7&gjclnt=1");
		db.downloadArgsUpsert("com.a", "softid=2&verid=3&fileid=4&");

		Map<String, String> args = db.downloadArgsLoadMap("com.a");
		assertEquals(3, args.size());
		assertEquals("2", args.get("softid"));
		assertEquals("3", args.get("verid"));
		assertEquals("4", args.get("fileid"));
		db.downloadArgsUpsert("com.b", "platform=Nexus%20One&");
		assertEquals("platform=Nexus+One&", Utility.getDownloadArgsForURL(db, "com.b"));
	}

	@Test
	public void eventsAndLaunchEventsLeaveOnceSyncedAndGoOnPurge() {
		DBAdapterEvents events = new DBAdapterEvents(app);
		Event install = new Event();
		install.setPackageName("com.a");
		install.setEventType(Event.EventTypes.INSTALL);
		events.addEvent(install);
		events.addEvent(install);
		Event stored = events.loadNonSyncedEvents().get(0);
		assertEquals(Event.EventTypes.INSTALL, stored.getEventType());
		assertEquals(install.getEventTime(), stored.getEventTime());
		events.updateEventAsSynced(stored.getId());
		assertEquals(1, events.loadNonSyncedEvents().size());
		events.purgeSyncedEvents();
		assertEquals(1, events.loadNonSyncedEvents().size());

		DBAdapterAppData db = new DBAdapterAppData(app);
		LaunchEvent launch = new LaunchEvent();
		launch.setPackageName("com.a");
		launch.setUsageTime(4200);
		db.usageAddLaunchEvent(launch);
		LaunchEvent unsynced = db.usageLoadNonSyncedLaunchEvents().get(0);
		assertEquals(4200, unsynced.getUsageTime());
		db.usageUpdateLaunchEventAsSynced(unsynced);
		db.usagePurgeSyncedLaunchEvents();
		assertTrue(db.usageLoadNonSyncedLaunchEvents().isEmpty());
	}
}
