/*
 * Reports each app whose metadata is not yet synced to the metadata endpoint, with one GET per
 * app. Each request carries the package, the status, optional version and label fields, and an
 * install or uninstall time. A reply body of exactly "200" marks the app synced, but only if its
 * stored status still matches the status that was sent, so a change made during the upload is
 * reported on the next run. Any throwable in the loop ends the whole pass and is logged; run()
 * returns null.
 */
package getjar.android.client.transaction;

import android.content.Context;

import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

public class LogToServer extends AsyncTransaction
{

	private Context mContext;
	private Logger log = new Logger(this);
	
	public LogToServer(Context context)
	{
		super();
		mContext = context;
	}

	@Override
	public StringBuffer run() throws IOException
	{
		try
		{
			List<AppData> appDataList = Session.dbConnection.appDataLoadUnsynced();
			log.debug("size of AppData:"+appDataList.size());

			for (AppData appData : appDataList)
			{
				String url = mContext.getResources().getString(R.string.urlMetadataTarget);
				url = Utility.getStringOverride("urlMetadataTarget", url);
				

					try {
						url = url + "?" + Utility.getBaseURLParams(mContext) + "&";
					} catch (Throwable x) {
						log.Log(x);
					}

				String downloadArgs = Utility.getDownloadArgsForURL(Session.dbConnection, appData.getPackageName());
			
				// Download arguments longer than one character go right after the base parameters'
				// trailing '&' and before packageName; no separator is added after them here.
				if ((downloadArgs != null)
						&& (downloadArgs.length() > 1)) {
					url = url + downloadArgs;
				}
				url = url + String.format("packageName=%1$s&status=%2$s",
						URLEncoder.encode(appData.getPackageName()),
						URLEncoder.encode(appData.getStatus().name()));

				// Version code, version name and label are each added only when non-null. The
				// string values are URL-encoded, and the code is formatted as a decimal.
				if (appData.getVersionCode() != null) {
					url = url
							+ String.format("&versionCode=%1$d",
									appData.getVersionCode());
				}
				if (appData.getVersionName() != null) {
					url = url
							+ String.format("&versionName=%1$s",
									URLEncoder
											.encode(appData.getVersionName()));
				}
				if (appData.getAppName() != null) {
					url = url
							+ String.format("&appLabel=%1$s",
									URLEncoder.encode(appData.getAppName()));
				}
				// Every status other than UNINSTALLED is treated as installed. Both installTime
				// and uninstallTime carry the moment this request is built, not a stored time.
				if (appData.getStatus() != AppData.AppStatus.UNINSTALLED) {
					if (appData.getTargetSDKVer() != null) {
						url = url
								+ String.format(
										"&targetSDK=%1$s",
										URLEncoder.encode(appData
												.getTargetSDKVer()));
					}
					url = url
							+ String.format("&installTime=%1$d",
									System.currentTimeMillis()); 

				} else {
					url = url
							+ String.format("&uninstallTime=%1$d",
									System.currentTimeMillis());
				}
				
				log.debug("url:"+url);
				StringBuffer response = HttpRequest.sendRequest(url, Session.USER_AGENT, null);

				if ((response != null)
						&& (response.toString().equals("200"))) 
				{

					log.debug("response:"+response);
					// ONLY mark as synced if the state hasn't changed
					// since this object was originally created
					AppData newData = Session.dbConnection.appDataLoad(appData.getPackageName());
					if (appData.getStatus() == newData.getStatus())
					{
						log.debug("Mark Synced:"+appData.getPackageName());
						// we successfully uploaded the data to the server,
						// so, let's remember that.
						Session.dbConnection.appDataMarkAsSynced(appData.getPackageName());
					}
				}
				else 
				{
					String msg = String.format(
							"POST to server for %1$s failed [%2$s]",
							appData.getPackageName(), url);
					// A failed send only logs; the app stays unsynced and is tried again on the
					// next run.
					log.debug(msg);
				}
				

			}
		} catch (Throwable x) {
			log.Log(x);
		}
		
		return null;
	}
	@Override
	public void processResponse(StringBuffer response)
			throws IllegalStateException, IOException, JSONException,
			NoSuchAlgorithmException {
		
		super.processResponse(response);

	}

	@Override
	public void onResponseComplete() {
		super.onResponseComplete();		
	}
}
