/*
 * Asks the message endpoint for notifications. The request carries the base parameters, the device
 * platform info, and a numbered list of installed apps with selected download identifiers. The
 * reply is read as an XML Document, and each androidMessage element becomes a NotificationMsg. The
 * list is kept in a field until onResponseComplete() dispatches it in a PullMessagesEvent. run()
 * returns null, so processResponse() gets no body and the messages travel only through the field.
 */
package getjar.android.client.transaction;

import android.content.Context;
import android.os.Build;

import getjar.android.client.NotificationMsg;
import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.event.PullMessagesEvent;
import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PullMessages extends AsyncTransaction 
{
	private Context mContext;
	private Logger log = new Logger(this);
	private List<NotificationMsg> messages;
	
	public PullMessages(Context context) 
	{
		super();
		
		mContext = context;
	}
	
	@Override
    public StringBuffer run() throws IOException
    {
		
		String url = "";
		StringBuffer response = null;

		try 
		{
				url = mContext.getResources().getString(R.string.urlMsgTarget);

				url = Utility.getStringOverride("urlMsgTarget", url);
										
				url = url
						+ "?"
						+ Utility.getBaseURLParams(mContext);
			
		} 
		catch (Throwable x) 
		{
			log.Log(x);
		}


		// Send platform info
		// BRAND:PRODUCT:MODEL:VERSION.RELEASE
		url = url
				+ "&platInfo="
				+ URLEncoder.encode(String.format("%1$s:%2$s:%3$s:%4$s",
						Build.BRAND, Build.PRODUCT,
						Build.MODEL, Build.VERSION.RELEASE));

		try {
			// iterate all of the application info and send it all over in one
			// shot.
			int appCount = 1;
			// Only INSTALLED apps are numbered. appCount starts at 1 and rises after each one, so
			// the first installed app gets p1 and v1 and the second p2 and v2, however many other
			// apps sit between them.
			List<AppData> appDataList = Session.dbConnection.appDataLoadAll();	
			for (AppData appData : appDataList) {
				if (appData.getStatus() == AppData.AppStatus.INSTALLED) {

					url = url
							+ String.format(
									"&p%1$d=%2$s&v%1$d=%3$d",
									appCount,
									URLEncoder.encode(appData.getPackageName()),
									appData.getVersionCode());

					// include the softid, verid and fileid DownloadArgs
					// entries stored for this app

					Map<String, String> downloadArgs = Session.dbConnection
							.downloadArgsLoadMap(appData.getPackageName());
					// Of the stored download arguments, only softid, verid and fileid are sent,
					// matched case-insensitively. Each goes out under its key as stored plus the
					// app's number, for example softid1=value.
					for (String key : downloadArgs.keySet()) {
						if ("softid".equalsIgnoreCase(key)
								|| "verid".equalsIgnoreCase(key)
								|| "fileid".equalsIgnoreCase(key)) {
							url = url
									+ String.format("&%1$s%2$d=%3$s",
											key,
											appCount,
											URLEncoder.encode(downloadArgs
													.get(key)));
						}
					}

					// finally, advance the counter to track where we are in the
					// list
					appCount++;
				}
			}
		} catch (Throwable x) {
			// A failure here keeps whatever part of the app list was already appended, and the
			// request below is still sent.
			log.Log(x);
		}

		log.debug("user-Agent:"+Session.USER_AGENT);
		log.debug("url:"+url);
		// parseMessages() turns a null Document into an empty list, so in that case messages is
		// set to an empty list rather than left null.
		messages = parseMessages(HttpRequest.getMessage(url, Session.USER_AGENT, null));
		
		return response;
    }
	
	private static List<NotificationMsg> parseMessages(Document dom)
	{
		List<NotificationMsg> msgList = new ArrayList<NotificationMsg>();
		if (dom != null) {
			Element docEl = dom.getDocumentElement();

			// getElementsByTagName searches all descendants in document order, so nested
			// androidMessage elements are collected as well.
			NodeList items = docEl.getElementsByTagName("androidMessage");

			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				msgList.add(new NotificationMsg(item));
			}
		}
		return msgList;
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
			// messages was set in run() on the background thread; this method runs afterwards from
			// onPostExecute on the UI thread.
			mEventManager.dispatchEvent(new PullMessagesEvent(messages));
		}
		else
		{
			log.error(mError.getLocalizedMessage());
		}
	}
}
