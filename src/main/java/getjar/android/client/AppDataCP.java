/*
 * Exposes a content provider whose only working entry point is openFile, which branches on the
 * lower-cased request URI. A URI ending in installcheck only logs. A /run/ URI starts the matching
 * launcher activity. A /uri/ URI is split into a download location and optional arguments and
 * handed to Utility.installAPK. Any other URI gets an HTML page built by listAppData. That page is
 * written to a uniquely named cache file and opened read-only, and a timer deletes the file later.
 * Every openFile call, whatever its branch or outcome, ends by asking GetJarServiceWorker to keep
 * its service running.
 */
package getjar.android.client;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import getjar.android.client.data.AppData;
import getjar.android.client.data.DBAdapterAppData;
import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class AppDataCP extends ContentProvider {
	private static final String URL_BASE = "content://getjar.android.client";
	private static final String RUN_URL_BASE = URL_BASE + "/run/";
	private static final String DL_URL_BASE = URL_BASE + "/uri/";
	private static final String ARGS_PREFIX = "/args/";
	private Logger log = new Logger(this);
	/**
	 * Delay before the generated page file is deleted. The descriptor is opened before this timer
	 * is scheduled.
	 */
	public static final int FILE_DELETE_DELAY_MILLS = 60000; // 60s

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports text/html, which matches the page that listAppData produces.
		return "text/html";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// Any Throwable from any branch is logged and the method then returns null, so callers
		// never see an exception.
		try {

			// ==============================================================
			// Handle the first run
			// ==============================================================

			Utility.isFirstRun(this.getContext());

			String uriCmd = uri.toString().toLowerCase(Locale.ENGLISH);
			// Tested before the prefixes, so even a /run/ or /uri/ URI that ends in installcheck
			// only logs.
			if (uriCmd.endsWith("installcheck")) {
				log.info("** GetJar Content Provider [Client Install Check]");
				return null;
			} else if (uriCmd.startsWith(RUN_URL_BASE)) {
				// Empty when the URI is exactly the run base, and the length check below then
				// starts nothing.
				String packageName = uriCmd.substring(RUN_URL_BASE.length());
				if ((packageName != null) && (packageName.length() > 0)) {
					log.verbose("* Running: " + packageName);
					PackageManager manager = this.getContext()
							.getPackageManager();
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Only launcher activities are searched, so a package with no launcher entry
					// is never started.
					List<ResolveInfo> appList = manager.queryIntentActivities(
							mainIntent, 0);
					for (int i = 0; i < appList.size(); i++) {
						ResolveInfo curInfo = appList.get(i);
						if (curInfo.activityInfo.packageName
								.equalsIgnoreCase(packageName)) {
							Intent runIntent = new Intent();
							runIntent.setAction(Intent.ACTION_MAIN);
							runIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							// NEW_TASK is needed because the activity is started from a provider
							// context rather than from an activity.
							runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							runIntent.setComponent(new ComponentName(
									curInfo.activityInfo.packageName,
									curInfo.activityInfo.name));
							this.getContext().startActivity(runIntent);
							// Only the first matching launcher activity is started.
							break;
						}
					}
				}
				return null;
			}

			// ==============================================================
			// Is this a download command?
			// ==============================================================

			else if (uriCmd.startsWith(DL_URL_BASE)) {
				String args = null;
				// Cut from the original URI rather than uriCmd, so the download location keeps its
				// case.
				String dlUri = uri.toString().substring(DL_URL_BASE.length());
				if (dlUri.contains(ARGS_PREFIX)) {
					int indx = dlUri.lastIndexOf(ARGS_PREFIX);
					args = dlUri.substring(indx + ARGS_PREFIX.length());
					dlUri = dlUri.substring(0, indx);
					args = URLDecoder.decode(args);
				}
				// Decoding happens after the split, so an encoded %2Fargs%2F inside the location
				// cannot split it.
				dlUri = URLDecoder.decode(dlUri);
				Utility.installAPK(this.getContext(), dlUri, args);
				return null;
			}

			// ==============================================================
			// List the apps which are currently on the phone
			// ==============================================================

			else {
				log.info("** GetJar Content Provider [List App Data]");
				return this.listAppData();
			}
		} catch (Throwable t) {
			log.Log(t);
		} finally {
			GetJarServiceWorker.ensureServiceIsRunning(this.getContext()
					.getApplicationContext());
		}
		return null;
	}

	/**
	 * Builds the page from the metadata loaded after Utility.initMetadataSystem runs. It returns a
	 * read-only descriptor to a temp file and lets exceptions reach openFile. The database adapter
	 * is closed in every path past its creation.
	 */
	public ParcelFileDescriptor listAppData() throws Exception {
		DBAdapterAppData dbConn = null;
		try {
			Context context = this.getContext();
			dbConn = new DBAdapterAppData(context);

			JSONObject jsonRoot = new JSONObject();

			// =========================================================
			// Load up / initialize the Metadata
			// =========================================================

			Utility.initMetadataSystem(context,
					Utility.getUserAgent(context, false));

			// =========================================================
			// Load all of the metadata about the installed apps
			// =========================================================

			List<AppData> metaDataList = dbConn.appDataLoadAll();
			// A random UUID name keeps concurrent requests from writing to the same file.
			final File tmpFile = new File(context.getCacheDir(), UUID
					.randomUUID().toString() + ".html");
			FileWriter fileWriter = new FileWriter(tmpFile);
			try {
				// =========================================================
				// Write out everything
				// =========================================================
				fileWriter.write("<html><head><script language='javascript'> \n");
				fileWriter
						.write("function getUrlParam(name) { \n\t\tname = name.replace(/[\\[]/,\"\\\\\\[\").replace(/[\\]]/,\"\\\\\\]\"); \n\t\tvar regexS = \"[\\\\?&]\"+name+\"=([^&#]*)\"; \n\t\tvar regex = new RegExp( regexS ); \n\t\tvar results = regex.exec( window.location.href ); \n\t\tif(results == null) { return \"\"; } else { return results[1]; } }  \n");
				fileWriter
						.write("var urlBase = new String(unescape(getUrlParam('msgPage')));  \n");
				// Drops the last character of the msgPage value, for example abc/ becomes abc.
				fileWriter
						.write("urlBase = urlBase.substr(0, urlBase.length - 1);  \n");
				fileWriter
						.write("function getUrl(arg) { return(urlBase + '?msg=' + escape(arg)); } \n");
				fileWriter.write("</script></head><body>");

				// =========================================================
				// Loop through every app and write json code for it
				// =========================================================
				JSONObject jsonInfo = new JSONObject();
				// The first hidden iframe carries the base parameters, wrapped under the
				// GetJarClientAppInfo key.
				Map<String, String> params = Utility.getBaseParams(context);
				for (String key : params.keySet()) {
					jsonInfo.put(key, params.get(key));
				}
				JSONObject jsonTop = new JSONObject();
				jsonTop.put("GetJarClientAppInfo", jsonInfo);
				fileWriter.write("<script language='javascript'> \n");
				// Each message becomes a zero-size hidden iframe whose src is urlBase?msg=
				// followed by the escaped JSON, so each message triggers one request.
				fileWriter
						.write("document.write('<iFrame height=\"0\" width=\"0\" style=\"visibility:hidden; display:none;\" src=\"'); \n");
				fileWriter
						.write("document.write(urlBase + '?msg=' + escape('"
								+ escapeJsString(jsonTop.toString()) + "')); \n");
				fileWriter
						.write("document.write('\"></iFrame>'); \n</script> \n");

				for (int i = 0; i < metaDataList.size(); i++) {
					AppData appData = metaDataList.get(i);
					String softId = null;
					HashMap<String, String> downloadArgs = dbConn
							.downloadArgsLoadMap(appData.getPackageName());
					// The key match ignores case. If several keys differ only in case, the value
					// read last wins, and HashMap iteration order decides which one that is.
					for (String key : downloadArgs.keySet()) {
						if ("softid".equalsIgnoreCase(key)) {
							softId = downloadArgs.get(key);
						}
					}
					JSONObject appDataJSON = appData.getJSON();
					// softId is added only when it is non-empty.
					if ((softId != null) && (softId.length() > 0)) {
						appDataJSON.put("softId", softId);
					}
					fileWriter.write("<script language='javascript'> \n");
					fileWriter
							.write("document.write('<iFrame height=\"0\" width=\"0\" style=\"visibility:hidden; display:none;\" src=\"'); \n");
					fileWriter
							.write("document.write(urlBase + '?msg=' + escape('"
									+ escapeJsString(appDataJSON.toString()) + "')); \n");
					fileWriter
							.write("document.write('\"></iFrame>'); \n</script> \n");
					jsonRoot.remove(appData.getPackageName());
				}
				fileWriter.write("</body></html>");
			} finally {
				if (fileWriter != null) {
					fileWriter.flush();
					fileWriter.close();
				}
			}
			// Opened only after the writer is closed, so the reader gets the complete page.
			ParcelFileDescriptor result = ParcelFileDescriptor.open(tmpFile,
					ParcelFileDescriptor.MODE_READ_ONLY);
			// A new timer is made for each request. Cancelling it inside run ends its thread after
			// the single deletion.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					deleteTempFile(tmpFile);
					timer.cancel();
				}
			}, FILE_DELETE_DELAY_MILLS);
			return result;
		} finally {
			dbConn.close();
		}
	}

	// Makes text safe to embed in a single-quoted JavaScript string literal
	private static String escapeJsString(String text) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. For example, a'b\c becomes a\'b\\c.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Logs whether the delete succeeded and swallows every Throwable, so a failure cannot escape
	 * the timer thread.
	 */
	private void deleteTempFile(File killFile) {
		try {
			if (killFile.delete()) {
				log.debug(String.format("** Deleted temp file '%1$s'",
						killFile.getAbsolutePath()));
			} else {
				log.debug(String.format(
						"** Failed to deleted temp file '%1$s'",
						killFile.getAbsolutePath()));
			}
		} catch (Throwable t) {
			log.Log(t);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
