/*
 * Fetches app recommendations as JSON for this installation's ID and replaces Session.RApps with
 * one RecommandApp per entry in the gjrecs array. For each entry whose icon HttpRequest.hasBitmap
 * reports as missing, it starts a separate ImageDownload, which is not awaited.
 * onResponseComplete() then dispatches a GetRecommandEvent, or null when an error was recorded.
 */
package getjar.android.client.transaction;

import android.content.Context;
import android.util.Log;

import getjar.android.client.NotificationMsg;
import getjar.android.client.data.RecommandApp;
import getjar.android.client.event.GetRecommandEvent;
import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadRecommands extends AsyncTransaction
{
	private Context mContext;
	private Logger log = new Logger(this);
	private List<NotificationMsg> messages;
	
	public ReadRecommands(Context context) 
	{
		super();
		
		mContext = context;
	}
	
	@Override
    public StringBuffer run() throws IOException
    {
		
		String url = "";

		try 
		{
			url = "http://alpha.recs-host.example/apps/recs/php/getRecs.php?id="+URLEncoder.encode(Utility.getInstallationID(mContext));
		} 
		catch (Throwable x) 
		{
			log.Log(x);
		}

		log.debug("url:"+url);
		return HttpRequest.JsonRequest(url, Session.USER_AGENT, null);
		
    }
	
	@Override
	public void processResponse(StringBuffer response)  throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{
		super.processResponse(response);

		log.debug("response:"+response);
    	
    	// Session.RApps is replaced with an empty list before parsing, so a malformed reply leaves
    	// it empty rather than holding the previous results.
    	Session.RApps=new ArrayList<RecommandApp>();
    	try
    	{

    		JSONObject jsonObj = new JSONObject(response.toString());
        	
        	JSONArray recsJSONArray = jsonObj.getJSONArray("gjrecs");
        	log.debug("size:"+recsJSONArray.length());
        	for(int i =0; i < recsJSONArray.length(); i++)
        	{
        		
            	JSONObject rec = recsJSONArray.getJSONObject(i);
            	// optString turns missing fields into empty strings, so an entry without appIcon
            	// is still added.
            	RecommandApp app=new RecommandApp(rec.optString("appTitle"), rec.optString("appDesc"), rec.optString("appIcon"), rec.optString("appProdPageUrl"));
            	if(!HttpRequest.hasBitmap(rec.optString("appIcon")))
            	{
            		ImageDownload imgdl = new ImageDownload(rec.optString("appIcon"));
            		// Each download runs on its own task, so the icons may arrive after
            		// GetRecommandEvent has been dispatched.
            		imgdl.execute();
            	}
            	log.debug("Addding:"+rec.optString("appTitle"));
            	 Session.RApps.add(app);
            	
        	}
    	}
    	catch (Throwable t)
    	{
    		// Parse failures are only logged here and never reach onError(), so
    		// onResponseComplete() still dispatches GetRecommandEvent with whatever entries were
    		// added before the failure.
    		Log.v("SDK", "Throwable:"+t.getLocalizedMessage());
    	}
	}
	
	@Override
	public void onResponseComplete()
	{
		super.onResponseComplete();
		
		if (mError == null)
		{
			mEventManager.dispatchEvent(new GetRecommandEvent());
		}
		else
		{
			log.error(mError.getLocalizedMessage());
			mEventManager.dispatchEvent(null);
		}
	}
}
