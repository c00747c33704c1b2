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
    	
    	Session.RApps=new ArrayList<RecommandApp>();
    	try
    	{

    		JSONObject jsonObj = new JSONObject(response.toString());
        	
        	JSONArray zliJSONArray = jsonObj.getJSONArray("gjrecs");
        	log.debug("size:"+zliJSONArray.length());
        	for(int i =0; i < zliJSONArray.length(); i++)
        	{
        		
            	JSONObject get = zliJSONArray.getJSONObject(i);
            	RecommandApp App=new RecommandApp(get.optString("appTitle"), get.optString("appDesc"), get.optString("appIcon"), get.optString("appProdPageUrl"));
            	if(!HttpRequest.hasBitmap(get.optString("appIcon")))
            	{
            		ImageDownload imgdl = new ImageDownload(get.optString("appIcon"));
            		imgdl.execute();
            	}
            	log.debug("Addding:"+get.optString("appTitle"));
            	 Session.RApps.add(App);
            	
        	}
    	}
    	catch (Throwable t)
    	{
    		Log.v("SDK", "Throwable:"+t.getLocalizedMessage());
    	}
	}
	
	@Override
	public void onResponseComplete()
	{
		super.onResponseComplete();
		
		if (mError == null)
		{
			GetRecommandEvent pme = new GetRecommandEvent();
			mEventManager.dispatchEvent(pme);
		}
		else
		{
			log.error(mError.getLocalizedMessage());
			mEventManager.dispatchEvent(null);
		}
	}
}
