package getjar.android.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;
import getjar.android.client.ui.GetJarWeb;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

/**
 * Main controller for GetJar Android Client.
 */
public class Main extends Activity
{			
	// Local logger.
	private Logger log = new Logger(this);
	
	private boolean _firstLaunch;			// The first launch of the app?
	private long _installTime;				// Time since epoch of install.
	private int _launchCount;				// Count of launches.
	private String _userID;					// A once-generated user id.
	private String _version;				// Version code.
	
    /**
     * Called when the activity is first created.
     */
    @Override
	public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        try
        {
            Session.setContext( this );
            
	        // Hide the title bar.
	        requestWindowFeature( Window.FEATURE_NO_TITLE );
	        
	        // Log details about this run.
	        logAppInfo();
	        
	        // Start the Service.
	        try
	        {
	        	GetJarServiceWorker.ensureServiceIsRunning( getApplicationContext() );
	        }
	        catch( Throwable t )
	        {
	        	// Log and continue.
	        	log.Log( t );
	        }
	        
	        // Determine if this is a first time run.
	        _firstLaunch = Utility.isFirstRun( this );
	                
	        // Read in data from our preferences.
	        readData();
	        
            // Launch the browser window.
            launchBrowser();
        }
        catch( Throwable e )
        {
        	// Log the exception and exit.
        	log.Log( e );
        }
        finally
        {
	        // Finish this window.
	        finish();
        }
    }
    
    /**
     * Log various and relevant details about this run.
     */
    private void logAppInfo()
    {    
    	try
    	{
			log.info( "** GetJar Android Client:" );
			Map<String, String> verInfo = Utility.getBaseParams( this );
			for( String key : verInfo.keySet() )
			{
				log.verbose( String.format( "%1$s:  %2$s", key, verInfo.get( key ) ) );
			}
			
			log.debug( "** Current Environment:" );
			log.debug( "BOARD:  " + Build.BOARD );
			log.debug( "BRAND:  " + Build.BRAND );
			log.debug( "DEVICE:  " + Build.DEVICE );
			log.debug( "DISPLAY:  " + Build.DISPLAY );
			log.debug( "FINGERPRINT:  " + Build.FINGERPRINT );
			log.debug( "HOST:  " + Build.HOST );
			log.debug( "ID:  " + Build.ID );
			log.debug( "MODEL:  " + Build.MODEL );
			log.debug( "PRODUCT:  " + Build.PRODUCT );
			log.debug( "TAGS:  " + Build.TAGS );
			log.debug( "TIME:  " + Build.TIME );
			log.debug( "TYPE:  " + Build.TYPE );
			log.debug( "USER:  " + Build.USER );
					
			// And the SDK Versions.
			log.debug( "VERSION.INCREMENTAL:  " + Build.VERSION.INCREMENTAL );
			log.debug( "VERSION.RELEASE:  " + Build.VERSION.RELEASE );
			log.debug( "VERSION.SDK:  " + Build.VERSION.SDK );
			
			// Log some of the overrides.
			log.debug( "Utility->properties size:" + Utility.getOverrides().size() );
			log.debug( "Utility->urlMetadataTarget:" + Utility.getOverrides().getProperty( "urlMetadataTarget", "" ) );
			log.debug( "Utility->urlUsageTarget:" + Utility.getOverrides().getProperty( "urlUsageTarget", "" ) );
			log.debug( "Utility->urlMsgTarget:" + Utility.getOverrides().getProperty( "urlMsgTarget", "" ) );
			log.debug( "Utility->urlEventTarget:" + Utility.getOverrides().getProperty( "urlEventsTarget", "" ) );
			
	        // Check for an overrides file on the SD card.
			Properties overrides = new Properties();
			try
			{
		        File rootFile = Environment.getExternalStorageDirectory();
		        log.debug( "root File :" + rootFile.exists() );
		        File rootgetjar = new File(rootFile, "getjar" );
		        log.debug( "getjar folder File :" + rootgetjar.exists() );
		        File overrideFile = new File( rootFile, "getjar" + File.separator + "getjar_overrides.properties" );
		        log.debug( "override File :" + overrideFile.getAbsolutePath() );
		  
				FileInputStream inStream = null;
				try
				{
					inStream = new FileInputStream( overrideFile );
					overrides.load( inStream );
				}
				finally
				{
					try { if( inStream != null ) inStream.close();  }
					catch( Throwable t ){/* cleaning up, do nothing */ }
				}
				
				if( overrides.size() > 0 )
				{
					log.debug( "Loaded override values from '" + overrideFile.getAbsolutePath() + "'" );
				}
			}
			catch( Throwable t )
			{
				// A missing or unreadable overrides file is not fatal.
				Logger.sLog( t );
			}

			// Log the loaded values.
			log.debug( "properties size:" + overrides.size() );
			log.debug( "urlMetadataTarget:" + overrides.getProperty( "urlMetadataTarget", "" ) );
			log.debug( "urlUsageTarget:" + overrides.getProperty( "urlUsageTarget", "" ) );
			log.debug( "urlMsgTarget:" + overrides.getProperty( "urlMsgTarget", "" ) );
			log.debug( "urlEventTarget:" + overrides.getProperty( "urlEventsTarget", "" ) );
    	}
    	catch( Throwable t )
    	{
    		// Log the exception.
    		log.Log( t );
    	}
    }
           
    /**
     * Start the browser window.
     * @throws UnsupportedEncodingException 
     */
    private void launchBrowser() throws UnsupportedEncodingException
    {
        // Prepare the string to pass to the browser.
        // We will pass in the following:
        // webappID, firstRun, userID, timeFromInstall, launchCount, version, platform
        String urlParams = String.format( 
        		"?webappID=123&firstRun=%1$s&userID=%2$s&timeFromInstall=%3$d&launchCount=%4$d&version=%5$s&platform=6", 
        		_firstLaunch ? "1" : "0", 
        		URLEncoder.encode( _userID, "UTF-8" ), 
        		System.currentTimeMillis() - _installTime, 
        		_launchCount, 
        		URLEncoder.encode( _version, "UTF-8" ) );
        		
        // Build the target URL.
        String url = Utility.getOverrides().getProperty( "urlMain", "http://client.vendor.example/" );
        if( !url.endsWith( "/" ) )
        {
        	url += "/";
        }
        url += urlParams;
        log.debug( String.format( "Launching GetJar WebView to location: '%1$s'", url ) );
        
        // Create a URI from our URL.
        Uri uri = Uri.parse( url );
        
        // Create and Launch the Web Activity.
        Intent getjarWebIntent = new Intent( this, GetJarWeb.class );
        getjarWebIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        getjarWebIntent.setData( uri );
        
        // Start the GetJarWeb activity.
        startActivity( getjarWebIntent );
        
        // If we make it this far without an exception going off, save off our _launchCount var.
        _launchCount++;
        SharedPreferences prefs = getSharedPreferences( Utility._PreferencesFileName, MODE_PRIVATE );
        prefs.edit().putInt( Utility._PrefsKeyLaunchCount, _launchCount ).commit();     
    }
    
    /**
     * Read in necessary data and set up values for those not found. 
     * @throws Exception 
     */
    private void readData() throws Exception
    {
        // Determine our Install Time.
        SharedPreferences prefs = getSharedPreferences( Utility._PreferencesFileName, MODE_PRIVATE );
        if( prefs.contains( Utility._PrefsKeyInstallTime ) )
        {
        	_installTime = prefs.getLong( Utility._PrefsKeyInstallTime, 0 );
        }
        else
        {
        	_installTime = System.currentTimeMillis();
        	prefs.edit().putLong( Utility._PrefsKeyInstallTime, _installTime ).commit();
        }
        
        // Determine the number of previous launches.
        if( prefs.contains( Utility._PrefsKeyLaunchCount ) )
        {
        	_launchCount = prefs.getInt( Utility._PrefsKeyLaunchCount, 1 );
        }
        else
        {
        	_launchCount = 1;
        	prefs.edit().putInt( Utility._PrefsKeyLaunchCount, _launchCount ).commit();
        }
        
        Map<String, String> baseValues = Utility.getBaseParams( this );
        _userID = baseValues.get( "gjClientInstallationID" );
        _version = baseValues.get( "gjClientVerCode" );
    }
}
