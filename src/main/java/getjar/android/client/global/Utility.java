/*
 * Static helpers shared across the client: reading static int fields by reflection, turning
 * installed packages into AppData and seeding the app database, starting event and server-log
 * tasks, building URL query strings from device and client identifiers, and sweeping cached APK
 * and HTML files. Several results are computed once and kept in static fields: this app's
 * PackageInfo, the APK cache age limit and the override properties loaded from external storage.
 * initMetadataSystem relies on Session.setContext to open the database, and getUserAgent only
 * returns what Session.setUserAgent stored.
 */
package getjar.android.client.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import getjar.android.client.APKInstallActivity;
import getjar.android.client.ApplicationInfoEx;
import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.data.DBAdapterAppData;
import getjar.android.client.data.Event;
import getjar.android.client.transaction.LogEvent;
import getjar.android.client.transaction.LogToServer;
import getjar.android.sdk.Z;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class Utility {
  private Utility() {}

  public static final String _PreferencesFileName = "GetJarClientPrefs";
  public static final String _PrefsKeyInstallationID = "InstallationID";
  public static final String _PrefsKeyInstallTime = "InstallTime";
  public static final String _PrefsKeyUserID = "UserID";
  public static final String _PrefsKeyLaunchCount = "LaunchCount";
  public static final String _PrefsKeyFirstRunFlag = "FirstRunFlag";
  private static Random _rnd = new Random();
  private static PackageInfo _PackageInfo = null;
  private static Long _APKCacheCleanupAge = null;
  private static Properties overrides = null;

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static String getPackageNameFromBroadcastIntent(Intent intent) {
    // Start by pulling the package name out of the intent
    Uri uri = intent.getData();
    return (uri != null) ? uri.getSchemeSpecificPart() : null;
  }

  /**
   * getDeclaredField searches only sourceType itself, not its superclasses. A missing field yields
   * null, while access and argument errors propagate to the caller. The null receiver means the
   * field must be static.
   */
  public static Integer getStaticIntegerField(Class<?> sourceType, String fieldName) throws IllegalArgumentException, IllegalAccessException {
    Integer integer = null;
    try {
      integer = sourceType.getDeclaredField(fieldName).getInt(null);
    } catch (NoSuchFieldException nsfe) {
      // Ignored
    }
    return integer;
  }

  /**
   * Throws NameNotFoundException when the package is not installed. targetSdkStr stays empty when
   * the target SDK cannot be read, and iconData is always null, so no icon is stored.
   */
  public static AppData getApplicationInfo(Context context, String packageName, AppData.AppStatus status) throws PackageManager.NameNotFoundException, IllegalArgumentException, IllegalAccessException {
    // Local variable declarations
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
    String targetSdkStr = "";
    Integer targetSdkVer = ApplicationInfoEx.getTargetSdkVersion(packageInfo.applicationInfo);
    if (targetSdkVer != null) {
      targetSdkStr = Integer.toString(targetSdkVer);
    }
    String appLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
    byte[] iconData = null;


    // Build and return the AppData object
    return new AppData(
        packageName,
        status,
        packageInfo.versionCode,
        packageInfo.versionName,
        targetSdkStr,
        packageInfo.applicationInfo.flags,
        appLabel,
        iconData);
  }

  /**
   * True when the FLAG_SYSTEM bit is set, which marks apps installed as part of the system image.
   */
  public static boolean shouldFilterApp(AppData appData) {
    return ((appData.getFlags() & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
  }

  public static void initMetadataSystem(final Context context, final String userAgent) throws PackageManager.NameNotFoundException, IllegalArgumentException, IllegalAccessException {
    if (Session.dbConnection == null) {
      // Open the database connections
      Session.setContext(context);
    }
    Logger.sLog("initMetaDataSystem");
    // Seeding runs only while the app table is empty, so later calls do nothing but log.
    if (Session.dbConnection.appDataIsEmpty()) {
      Logger.sLog("initMetaDataSystem has no data");
      PackageManager packageManager = context.getPackageManager();
      List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
      for (int i = 0; i < appInfoList.size(); i++) {
        // Get the app metadata
        String packname = appInfoList.get(i).packageName;
        // An exception for any one package ends the loop and propagates, but upsert threads
        // already started keep running.
        final AppData appData = getApplicationInfo(context, packname, AppData.AppStatus.INSTALLED);

 
          // Save the app metadata to the database in the background
          Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
              Session.dbConnection.appDataUpsert(appData);
            }
          }, "Start-up Worker Thread");
          t.start();
      }
       logToServer(context);
    }
    Logger.sLog("initMetaDataSystem done");
  }

  public static String getDownloadArgsForURL(DBAdapterAppData dbConnection, String packageName) {
    StringBuilder downloadArgs = new StringBuilder("");
    // Every pair is followed by '&', so a map {id="a b"} gives "id=a+b&" and an empty map gives
    // "". The order of pairs follows the map's key iteration.
    Map<String, String> argsMap = dbConnection.downloadArgsLoadMap(packageName);
    for (String key : argsMap.keySet()) {
      downloadArgs.append(key);
      downloadArgs.append("=");
      downloadArgs.append(URLEncoder.encode(argsMap.get(key)));
      downloadArgs.append("&");
    }
    return  downloadArgs.toString();
  }

  private static void logEvent(Context context, AppData appData, Event.EventTypes eventType, String userAgent) throws Resources.NotFoundException, Exception {
    Logger.sLog("Log Event");
    LogEvent le = new LogEvent(context,appData,eventType);
    le.execute();
  }

  public static void logEventInstall(Context context, AppData appData, String userAgent) throws Resources.NotFoundException, Exception {
    Logger.sLog("Log Event Install");
    logEvent(context,appData,Event.EventTypes.INSTALL,userAgent);
  }

  public static void logEventOpen(Context context, AppData appData, String userAgent) throws Resources.NotFoundException, Exception {
    Logger.sLog("Log Event Open");
    logEvent(context,appData,Event.EventTypes.OPEN,userAgent);
  }

  public static void logToServer(Context context) {
    Logger.sLog("Log To Server");
    LogToServer lts = new LogToServer(context);
    lts.execute();
  }

  public static void copyFile(File in, File out) throws IOException {
      // The input channel is opened before the try, so it is closed even when opening the output
      // fails. FileOutputStream creates or truncates the target file.
      FileChannel inChannel = new FileInputStream(in).getChannel();
      FileChannel outChannel = null;
      try {
          outChannel = new FileOutputStream(out).getChannel();
          inChannel.transferTo(0, inChannel.size(), outChannel); 
      } finally {
          if (inChannel != null)
              inChannel.close();
          if (outChannel != null)
              outChannel.close();
      }
  }
  
  public static void installAPK(Context context, String apkUri, String dlArgs) {
    Intent apkInstallIntent = new Intent(context, APKInstallActivity.class);
    // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as a Service or the
    // application context.
    apkInstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    apkInstallIntent.putExtra("apkUri", apkUri);
    apkInstallIntent.putExtra("downloadArgs", dlArgs);
    context.startActivity(apkInstallIntent);
  }

  public static String handleGetJarProtocol(String url) {
    if (url.length() > 7 && url.substring(0, 7).equalsIgnoreCase("getjar:")) {
      // Replace the getjar: scheme with http and return the new string
      return "http:" + url.substring(7);
    } else {
      // Return the original string
      return url;
    }
  }

  public static String getBaseURLParams(Context context) throws Exception {
    String retVal = "";
    Iterator<String> keys;
    Map<String, String> params = getBaseParams(context);
    String key;
    String value;

    // Values are URL-encoded, nulls become empty, and '&' goes only between pairs; with the single
    // entry src=gjca the result is "src=gjca". The order of pairs follows HashMap iteration, not
    // insertion.
    keys = params.keySet().iterator();
    while (keys.hasNext()) {
      key = keys.next();
      value = params.get(key);
      if (value == null) {
        value = "";
      }
      retVal += String.format("%1$s=%2$s", key, URLEncoder.encode(value));
      if (keys.hasNext()) {
        retVal += "&";
      }
    }
    return retVal;
  }

  public static Map<String, String> getBaseParams(Context context) throws Exception {
    String androidID;
    Map<String, String> retMap = new HashMap<String, String>(3);
    String versionName;

    // This app's own PackageInfo is fetched once and cached for the life of the process.
    if (_PackageInfo == null) {
      _PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    androidID = getAndroidID(context);
    versionName = _PackageInfo.versionName;
    retMap.put("src", "gjca");
    // Missing IDs or version names are sent as empty strings rather than dropped.
    retMap.put("androidID", (androidID == null ? "" : androidID));
    retMap.put("gjClientVerCode", Integer.toString(_PackageInfo.versionCode));
    retMap.put("gjClientVerName", (versionName == null ? "" : versionName));
    retMap.put("gjClientInstallationID", getInstallationID(context));

    return retMap;
  }

  /**
   * Reads shared preferences to determine whether this is the first run.  Sets the value if it was not found.
   *
   * @param context the context to use to get shared preferences
   * @return true if this package has never been run before or false if it has been run at least once
   */
  public static boolean isFirstRun(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(Utility._PreferencesFileName, Context.MODE_PRIVATE);
    boolean retVal = false;

    // Only the key's presence matters, so after the first call writes it, every later call returns
    // false.
    if(!prefs.contains(Utility._PrefsKeyFirstRunFlag)) {
      // mark that it has now been run
      prefs.edit().putBoolean(Utility._PrefsKeyFirstRunFlag, false).commit();

      retVal = true;
    }
    return retVal;
  }

  public static String getUserAgent(Context context, boolean isOnUIThread) throws InterruptedException
  {
		// Returns whatever Session.setUserAgent stored, which is null before it has run.
		return Session.USER_AGENT;
  }

  public static String getInstallationID(Context context) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(Utility._PreferencesFileName, Context.MODE_PRIVATE);
		String installationID;

		// Once stored, the ID is returned as saved, so it is generated at most once per
		// preferences file.
		if(prefs.contains(Utility._PrefsKeyInstallationID)) {
			installationID = prefs.getString(Utility._PrefsKeyInstallationID, null);
		} else {
			TelephonyManager telephonyManager;

			// Use the imei #, or a time-and-random based value when it is unavailable
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			installationID = telephonyManager.getDeviceId();
			if (installationID == null) {
				// The fallback is base-36 milliseconds followed by a base-36 random int; for
				// example, 36 ms and a random value of 35 give "10" + "z" = "10z".
				installationID = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(_rnd.nextInt(Integer.MAX_VALUE), 36);
			}
			// The raw value passes through Z.zor before it is saved and returned.
			installationID = Z.zor(installationID);

			prefs.edit().putString(Utility._PrefsKeyInstallationID, installationID).commit();
		}

		return installationID;
	}

	public static String getAndroidID(Context context) throws Exception {
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Values of length 0 or 1 count as absent and give null, which getBaseParams sends as an
		// empty string.
		if (androidID == null || androidID.length() <= 1) {
			androidID = null;
		} else {
			androidID = Z.zor(androidID);
		}
		return androidID;
	}

	public static File getExternalCacheLocation() {
		// Creates getjar/cache under external storage if needed; the cache sweeps still check
		// exists() before using it.
		File file = new File(Environment.getExternalStorageDirectory(), "getjar" + File.separator + "cache");

		// Make sure the file path exists
		file.mkdirs();

		return file;
	}

  public static File[] getCacheLocations(Context context) {
    // The external cache comes first, then the app's private files and cache directories; both
    // sweeps below walk all three.
    File[] cachePaths = {
      getExternalCacheLocation(),
      context.getFilesDir(),
      context.getCacheDir()
    };
    return cachePaths;
  }

  public static void cleanCache(Context context, String packageName) {
    try {
      for (File curDir : getCacheLocations(context)) {
        // Make sure the dir still exists and is readable
        if (curDir.exists() && curDir.canRead()) {
          // Loop through all the apk's in the directory
          for (File curFile : curDir.listFiles()) {
            // Make sure the file is an APK
            if (curFile.getName().endsWith(".apk")) {
              // An APK is removed when its archive's package name matches packageName, ignoring
              // case. If reading the archive throws, the file is deleted anyway and the deletion
              // is logged.
              try {
                // Get archive info
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(curFile.getAbsolutePath(), PackageManager.GET_META_DATA);

                // Only handle the file if the names match
                if (packageInfo != null && packageName.equalsIgnoreCase(packageInfo.packageName)) {
                  // Delete the file
                  curFile.delete();
                }
              } catch (Throwable t) {
                try {
                  if (curFile.delete()) {
                    Logger.sLog(String.format("Cache file deleted: '%1$s'", curFile.getAbsolutePath()));
                  }
                } catch (Throwable t2) {
                  Logger.sLog(t2);
                }
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      // Any exception outside the per-file handler stops the whole sweep and is only logged.
      Logger.sLog(t);
    }
  }

	public static void cleanCaches(Context context) {
		try {
			for (File curDir : getCacheLocations(context)) {
				// Make sure the dir still exists and is readable
				if (curDir.exists() && curDir.canRead()) {
					// Loop through all the files in the directory
					for (File curFile : curDir.listFiles()) {
						// Age is in milliseconds since the last modification; HTML files older
						// than 60000 ms, one minute, are deleted.
						long fileAge = System.currentTimeMillis() - curFile.lastModified();
						if (curFile.getName().endsWith(".html") && fileAge > 60000 && curFile.delete()) {
							Logger.sLog(String.format("Cache file deleted: '%1$s'", curFile.getAbsolutePath()));
						} else if (curFile.getName().endsWith(".apk")) {
              // The APK age limit is read once from R.string.apkCacheCleanupAge, replaced by an
              // apkCacheCleanupAge override when present, and parsed as milliseconds. A parse
              // failure leaves it null, so the next sweep tries again.
              if (_APKCacheCleanupAge == null) { 
        	      String apkCacheCleanupAgeStr = context.getResources().getString(R.string.apkCacheCleanupAge);
        	      _APKCacheCleanupAge = Long.parseLong(getOverrides().getProperty("apkCacheCleanupAge", apkCacheCleanupAgeStr));
              }
							if (fileAge > _APKCacheCleanupAge && curFile.delete()) {
								Logger.sLog(String.format("Cache file deleted: '%1$s'", curFile.getAbsolutePath()));
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.sLog(t);
		}
	}

	public static Properties getOverrides() {
		// The first call caches a Properties object even when the file is missing or unreadable,
		// so a file added later is not seen until the process restarts.
		if (Utility.overrides != null) return Utility.overrides;

		Utility.overrides = new Properties();
		try {
			File sdRoot = Environment.getExternalStorageDirectory();
			if (sdRoot == null) return Utility.overrides;

			// Overrides come from getjar/getjar_overrides.properties at the external storage root.
			File overrideFile = new File(sdRoot, "getjar" + File.separator + "getjar_overrides.properties");
			if (!overrideFile.exists() || !overrideFile.canRead()) return Utility.overrides;

			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(overrideFile);
                Utility.overrides.load(inStream);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (Throwable t) { }
				} 
			}

			if (Utility.overrides.size() > 0) {
				Logger.sLog("Loaded override values from '" + overrideFile.getAbsolutePath() + "'");
			}
		} catch (Throwable t) {
			Logger.sLog(t);
		}

		return Utility.overrides;
	}


	/**
	 * Any failure while loading or reading overrides is logged and falls back to defaultValue.
	 */
	public static String getStringOverride(String name, String defaultValue) {
		try {
			return getOverrides().getProperty(name, defaultValue);
		} catch (Throwable t) {
			Logger.sLog(t);
			return defaultValue;
		}
	}
}
