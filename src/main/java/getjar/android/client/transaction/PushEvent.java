/*
 * Uploads every unsynced app launch event to the usage endpoint, with one GET per event. Each
 * request carries the launch time, the app's total launch count, the package and the version.
 * Events whose package has no stored app data are skipped and stay unsynced. An event is marked
 * synced, and all synced launch events purged, only when the reply body is exactly "200". When no
 * error was recorded, onResponseComplete() dispatches a PushDataEvent.
 */
package getjar.android.client.transaction;

import android.content.Context;

import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.data.LaunchEvent;
import getjar.android.client.event.PushDataEvent;
import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

public class PushEvent extends AsyncTransaction
{
	private Context mContext;
	private Logger log = new Logger(this);
	
	public  PushEvent(Context context) 
	{
		mContext=context;
	}
	
	@Override
    public StringBuffer run() throws IOException
    {	
		String url = "";
		// Process ALL launch events that we have that are for unsynced data
		List<LaunchEvent> usageList = Session.dbConnection
				.usageLoadNonSyncedLaunchEvents();

		log.debug("** GetJarServiceWorker.doPushWork() started... no of records:"
						+ usageList.size());

		// look through our metadata
		for (LaunchEvent usage : usageList) {
			AppData appData = Session.dbConnection.appDataLoad(usage
					.getPackageName());

			if (appData != null) {
				
					try {
						url = mContext.getResources().getString(R.string.urlUsageTarget);

						url = Utility.getStringOverride("urlUsageTarget", url);
												
						url = url
								+ "?"
								+ Utility.getBaseURLParams(mContext) + "&";
					
					} catch (Throwable x) {
						log.Log(x);
					}
	
				String downloadArgs = Utility.getDownloadArgsForURL(
						Session.dbConnection, appData.getPackageName());
	
				// Download arguments come before the usage fields only when longer than one
				// character. The usage block starts with eventType and adds no separator of its
				// own.
				if ((downloadArgs != null) && (downloadArgs.length() > 1)) {
					url = url + downloadArgs;
				}
	
				// Send usage info
				url = url
						+ String.format(
								"eventType=OPEN&usageTime=%1$d&launchCount=%2$d&packageName=%3$s&versionCode=%4$d&versionName=%5$s",
								usage.getUsageTime(), appData.getLaunchCount(),
								URLEncoder.encode(usage.getPackageName()),
								(appData.getVersionCode() == null ? -1
										: appData.getVersionCode()),
								(appData.getVersionName() == null ? ""
										: URLEncoder.encode(appData
												.getVersionName())));
	
				// The URL carries versionCode -1 and an empty versionName when the app record
				// lacks them. launchCount is the app's stored total, not a count for this event.
				log.debug("url:"+url);
				
				StringBuffer response = HttpRequest.sendRequest(url,
						Session.USER_AGENT, null);
	
				if ((response != null) && (response.toString().equals("200"))) {
					
					log.debug("response:"+response);
					
					// we successfully uploaded the data to the server, so,
					// let's remember that.
					
					Session.dbConnection.usageUpdateLaunchEventAsSynced(usage);
					
					// Purging after each success removes the marked rows. usageList was loaded
					// before the loop, so the later events in it are still visited.
					Session.dbConnection.usagePurgeSyncedLaunchEvents();
					
				} else {
					String msg = String.format(
							"GET to server for %1$s failed [%2$s]",
							appData.getPackageName(), url);
					// On any other reply the event stays unsynced and is sent again on the next
					// run.
					log.debug(msg);
				}
			}
		}
        
		return null;
    }
	
	@Override
	public void processResponse(StringBuffer response)  throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{
		super.processResponse(response);
	}
	
	@Override
	public void onResponseComplete()
	{
		super.onResponseComplete();
		
		if (mError == null)
		{
			mEventManager.dispatchEvent(new PushDataEvent());
		}
		else
		{
			log.error(mError.getLocalizedMessage());
		}
	}
    
}
