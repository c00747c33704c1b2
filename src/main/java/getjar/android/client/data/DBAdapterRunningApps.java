package getjar.android.client.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps seen running at the service's last check, with the time each was first seen.
 */
public class DBAdapterRunningApps extends SQLiteOpenHelper {
	public DBAdapterRunningApps(Context context) {
		super(context, "runningapps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE runningapps (packageName TEXT PRIMARY KEY, startTime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(String packageName, long startTime) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO runningapps (packageName, startTime) VALUES (?, ?)",
				new Object[] { packageName, startTime });
	}

	public void remove(String packageName) {
		getWritableDatabase().execSQL("DELETE FROM runningapps WHERE packageName = ?", new Object[] { packageName });
	}

	/** @return the start time of each app kept as running, by package name */
	public Map<String, Long> loadAll() {
		Map<String, Long> apps = new HashMap<String, Long>();
		Cursor c = getReadableDatabase().rawQuery("SELECT packageName, startTime FROM runningapps", null);
		try {
			while (c.moveToNext()) {
				apps.put(c.getString(0), c.getLong(1));
			}
		} finally {
			c.close();
		}
		return apps;
	}
}
