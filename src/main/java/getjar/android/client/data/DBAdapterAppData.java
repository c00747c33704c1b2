package getjar.android.client.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Installed-app metadata, the store's download args per package, and usage launch events.
 */
public class DBAdapterAppData extends SQLiteOpenHelper {
	private static final String DB_NAME = "appdata.db";
	private static final String APP_COLUMNS = "packageName, status, versionCode, versionName, targetSdkVer, flags, appName, launchCount";

	public DBAdapterAppData(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE appdata (packageName TEXT PRIMARY KEY, status TEXT, versionCode INTEGER, versionName TEXT, "
				+ "targetSdkVer TEXT, flags INTEGER, appName TEXT, launchCount INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE downloadargs (packageName TEXT PRIMARY KEY, args TEXT)");
		db.execSQL("CREATE TABLE usage (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, eventTime INTEGER, "
				+ "usageTime INTEGER, synced INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean appDataIsEmpty() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM appdata", null);
		try {
			return c.moveToFirst() && c.getInt(0) == 0;
		} finally {
			c.close();
		}
	}

	/** Writes the app's metadata, keeping its launch count; the row is unsynced until marked. */
	public synchronized void appDataUpsert(AppData appData) {
		ContentValues values = new ContentValues();
		values.put("status", appData.getStatus().name());
		values.put("versionCode", appData.getVersionCode());
		values.put("versionName", appData.getVersionName());
		values.put("targetSdkVer", appData.getTargetSDKVer());
		values.put("flags", appData.getFlags());
		values.put("appName", appData.getAppName());
		values.put("synced", 0);
		SQLiteDatabase db = getWritableDatabase();
		if (db.update("appdata", values, "packageName = ?", new String[] { appData.getPackageName() }) == 0) {
			values.put("packageName", appData.getPackageName());
			db.insert("appdata", null, values);
		}
	}

	public AppData appDataLoad(String packageName) {
		List<AppData> list = loadAppData("WHERE packageName = ?", new String[] { packageName });
		return list.isEmpty() ? null : list.get(0);
	}

	public List<AppData> appDataLoadAll() {
		return loadAppData("", null);
	}

	public List<AppData> appDataLoadUnsynced() {
		return loadAppData("WHERE synced = 0", null);
	}

	public void appDataMarkAsSynced(String packageName) {
		getWritableDatabase().execSQL("UPDATE appdata SET synced = 1 WHERE packageName = ?", new Object[] { packageName });
	}

	public void appDataIncrementLaunchCount(String packageName) {
		getWritableDatabase().execSQL("UPDATE appdata SET launchCount = launchCount + 1 WHERE packageName = ?",
				new Object[] { packageName });
	}

	private List<AppData> loadAppData(String where, String[] args) {
		List<AppData> list = new ArrayList<AppData>();
		Cursor c = getReadableDatabase().rawQuery("SELECT " + APP_COLUMNS + " FROM appdata " + where, args);
		try {
			while (c.moveToNext()) {
				AppData appData = new AppData(c.getString(0), AppData.AppStatus.valueOf(c.getString(1)), c.getInt(2),
						c.getString(3), c.getString(4), c.getInt(5), c.getString(6), null);
				appData.mLaunchCount = c.getInt(7);
				list.add(appData);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Stores the download args, given as k=v&k=v&, for the package. */
	public void downloadArgsUpsert(String packageName, String args) {
		ContentValues values = new ContentValues();
		values.put("packageName", packageName);
		values.put("args", args);
		getWritableDatabase().replace("downloadargs", null, values);
	}

	/** @return the package's download args as a map of decoded values, empty when none */
	public HashMap<String, String> downloadArgsLoadMap(String packageName) {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT args FROM downloadargs WHERE packageName = ?",
				new String[] { packageName });
		try {
			if (c.moveToFirst() && c.getString(0) != null) {
				for (String pair : c.getString(0).split("&")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length == 2 && keyValue[0].length() > 0) {
						map.put(keyValue[0], URLDecoder.decode(keyValue[1]));
					}
				}
			}
		} finally {
			c.close();
		}
		return map;
	}

	public void usageAddLaunchEvent(LaunchEvent event) {
		getWritableDatabase().execSQL("INSERT INTO usage (packageName, eventTime, usageTime) VALUES (?, ?, ?)",
				new Object[] { event.getPackageName(), event.getEventTime(), event.getUsageTime() });
	}

	public List<LaunchEvent> usageLoadNonSyncedLaunchEvents() {
		List<LaunchEvent> list = new ArrayList<LaunchEvent>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, packageName, eventTime, usageTime FROM usage WHERE synced = 0", null);
		try {
			while (c.moveToNext()) {
				LaunchEvent event = new LaunchEvent();
				event.mId = c.getLong(0);
				event.setPackageName(c.getString(1));
				event.setEventType(Event.EventTypes.OPEN);
				event.mEventTime = c.getLong(2);
				event.setUsageTime(c.getLong(3));
				list.add(event);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void usageUpdateLaunchEventAsSynced(LaunchEvent event) {
		getWritableDatabase().execSQL("UPDATE usage SET synced = 1 WHERE id = ?", new Object[] { event.getId() });
	}

	public void usagePurgeSyncedLaunchEvents() {
		getWritableDatabase().execSQL("DELETE FROM usage WHERE synced = 1");
	}
}
