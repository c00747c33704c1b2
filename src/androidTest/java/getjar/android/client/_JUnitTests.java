package getjar.android.client;

import android.content.Intent;
import android.net.Uri;
import android.test.AndroidTestCase;

/**
 * Test methods.
 * 
 */
public class _JUnitTests extends AndroidTestCase
{		
	/**
	 * 	Simulate an Intent that would be sent when a user clicked on a regular download url.
	 */
	public void testURLIntercept()
	{
		// Create the URI.
		String url = "http://m.vendor.example/gjclnt/dl.php?softid=9&downloadUrl=market%3A%2F%2Fdetails%3Fid%3Dcom.sample.app.lite&platform=Nexus%20One%3BAndroid%202.2&fileid=7";
		Intent urlIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		urlIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		
		// Start the activity.
		getContext().startActivity( urlIntent );
	}
	
	/**
	 * Manually pass in an apkURI and download args to test APKInstall layout.
	 */
	public void testAPKInstallActivity()
	{
		Intent apkInstallIntent = new Intent( getContext(), APKInstallActivity.class );
		apkInstallIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		apkInstallIntent.putExtra( "apkUri", "market://details?id=com.sample.app.lite" );
		apkInstallIntent.putExtra( "downloadArgs", "gjclnt=1&softid=2&verid=3&fileid=4&" );
		getContext().startActivity( apkInstallIntent );
	}
	
	/**
	 * Definitely the last, give the asyncs time to finish up.
	 * @throws InterruptedException 
	 */
	public void testZZLast() throws InterruptedException
	{
		Thread.sleep( 64000 );
	}
}
