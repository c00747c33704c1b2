/*
 * Stores one event for an app in the local event store, then tries to send every event not yet
 * synced, with one GET request per event. Each URL joins the configured events target, the base
 * parameters, the event fields, the stored download arguments, and the app's package and status.
 * An event is marked synced, and synced rows purged, only when the reply body is exactly "200";
 * otherwise it stays for a later run. run() returns null, so processResponse() gets no body.
 */
package getjar.android.client.transaction;

import android.content.Context;

import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.data.Event;
import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LogEvent extends AsyncTransaction {

	private Event.EventTypes eventType;
	private AppData appData;
	private Context mContext;
	private Logger log = new Logger(this);
	
	public LogEvent(Context context, AppData app, Event.EventTypes event) {
		super();
		mContext = context;
		appData = app;
		eventType = event;
	}

	@Override
	public StringBuffer run() throws IOException {
		String url = "";

		Event event = new Event();
		event.setPackageName(appData.getPackageName());
		event.setEventType(eventType);
		// The new event is stored before the unsynced list is loaded, so it is sent in the same
		// pass as any earlier leftovers.
		Session.dbEvents.addEvent(event);
		
		log.debug("unsynced event:"+Session.dbEvents.loadNonSyncedEvents().size());

		for (Event curEvent : Session.dbEvents.loadNonSyncedEvents()) {
			
			
			AppData curAppData = Session.dbConnection.appDataLoad(curEvent.getPackageName());
			
			String downloadArgs = Utility.getDownloadArgsForURL(Session.dbConnection, curEvent.getPackageName());

			// Skips events whose app has no stored data, or whose download arguments are null or
			// at most one character long; these stay unsynced.
			if ((downloadArgs != null) && (downloadArgs.length() > 1) && (curAppData != null)) {

				try {
					// Event type and time for this event
					String eventArgs = String.format(
							"&eventType=%1$s&eventTimestamp=%2$d&uniqueUserId=%3$s&",
							curEvent.getEventType().toString(),
							curEvent.getEventTime(),
							URLEncoder.encode(Utility.getInstallationID(mContext)));

					// Tell the server the app status
					String appDataArgs = String.format(
							"packageName=%1$s&status=%2$s", 
							URLEncoder.encode(curAppData.getPackageName()),
							URLEncoder.encode(curAppData.getStatus().name()));
					
					url = mContext.getResources().getString(
							R.string.urlEventsTarget);
					
					url = Utility.getStringOverride("urlEventsTarget", url);
					
					// eventArgs begins and ends with '&', so the base parameters come first and
					// the download arguments follow it directly, before packageName.
					url = url + "?" + Utility.getBaseURLParams(mContext) + eventArgs + downloadArgs + appDataArgs;
					
				} catch (Throwable x) {
					log.Log(x);
					// A failure while building the URL skips only this event, which stays unsynced
					// for a later run.
					continue;
				}

				log.debug("url:" + url);
				StringBuffer response = HttpRequest.sendRequest(url,
						Session.USER_AGENT, null);

				if ((response != null)
						&& (response.toString().equals("200"))) {

					log.debug("response:" + response);

					// we successfully uploaded the data to the server, so,
					// let's remember that.
					Session.dbEvents.updateEventAsSynced(curEvent.getId());
					Session.dbEvents.purgeSyncedEvents();
				} else {
					String msg = String.format(
							"GET failed for event logging [%1$s]", url);
					// On a failed send the event is left unsynced, and the loop goes on to the
					// next one.
					log.debug(msg);
				}
			}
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
