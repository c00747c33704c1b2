package getjar.android.client.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * App events (install, open) waiting to be reported by LogEvent.
 */
public class DBAdapterEvents extends SQLiteOpenHelper {
	public DBAdapterEvents(Context context) {
		super(context, "events.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, eventType TEXT, "
				+ "eventTime INTEGER, synced INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addEvent(Event event) {
		getWritableDatabase().execSQL("INSERT INTO events (packageName, eventType, eventTime) VALUES (?, ?, ?)",
				new Object[] { event.getPackageName(), event.getEventType().name(), event.getEventTime() });
	}

	public List<Event> loadNonSyncedEvents() {
		List<Event> list = new ArrayList<Event>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, packageName, eventType, eventTime FROM events WHERE synced = 0", null);
		try {
			while (c.moveToNext()) {
				Event event = new Event();
				event.mId = c.getLong(0);
				event.setPackageName(c.getString(1));
				event.setEventType(Event.EventTypes.valueOf(c.getString(2)));
				event.mEventTime = c.getLong(3);
				list.add(event);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void updateEventAsSynced(long id) {
		getWritableDatabase().execSQL("UPDATE events SET synced = 1 WHERE id = ?", new Object[] { id });
	}

	public void purgeSyncedEvents() {
		getWritableDatabase().execSQL("DELETE FROM events WHERE synced = 1");
	}
}
