/*
 * Uploads through HttpRequest.FileUploadRequest, using a fixed endpoint and the string given to
 * the constructor, then logs the server's reply when processResponse() runs.
 */
package getjar.android.client.transaction;

import android.util.Log;

import getjar.android.client.global.HttpRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class FileUpload extends AsyncTransaction 
{
	private static final String GET_ENTITIES_METHOD = "upload.php";
	private static final String URL = "http://www.upload-host.example/upload.php";
	private String mURL;
	private int mReturnCode;
	
	public  FileUpload(String url) 
	{
		mURL = url;
	}
	
	@Override
    public StringBuffer run() throws IOException
    {

    	// The constant URL is the first argument and mURL the second, so the constructor argument
    	// does not choose the endpoint.
    	return HttpRequest.FileUploadRequest(URL, mURL);
    }
	
	@Override
	public void processResponse(StringBuffer response)  throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{
		super.processResponse(response);
		Log.i("imageUpload", "Response:"+response.toString());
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
