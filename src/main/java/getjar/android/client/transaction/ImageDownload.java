/*
 * Fetches one image through HttpRequest.ImageDownloadRequest for the address given at
 * construction. The response goes to the base class unchanged.
 */
package getjar.android.client.transaction;

import getjar.android.client.global.HttpRequest;
import getjar.android.client.global.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class ImageDownload extends AsyncTransaction 
{
	private String picon;
	Logger log = new Logger(this);
	
	public  ImageDownload(String p) 
	{
		picon=p;
	}
	
	@Override
    public StringBuffer run() throws IOException
    {
		log.debug("url:"+picon);
    	// The returned buffer becomes the response that the manager passes to processResponse().
    	return HttpRequest.ImageDownloadRequest(picon);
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
		}
	}
    
}
