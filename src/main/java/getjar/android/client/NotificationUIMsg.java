package getjar.android.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import getjar.android.client.global.Logger;
import getjar.android.client.global.Utility;
import getjar.android.client.ui.GetJarWeb;

import java.util.Map;

/**
 * UI window that displays a given message.
 */
public class NotificationUIMsg extends Activity
{	
	// Local logger.
	private Logger log = new Logger( this );
	
	/** Constants for the intent input keys. */  
	public final static String INPUT_KEY_MSG = "inputKeyMsg";
	public final static String INPUT_KEY_URL = "inputKeyUrl";
	public final static String INPUT_KEY_IS_UPGRADE = "inputKeyUpgrade";
	
	/**
	 * Automatically called when the intent is kicked off.
	 */	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView( R.layout.notification_msg );
			
			// Get any linked data from the intent.
			Bundle extras = getIntent().getExtras();
			
			// Set the message.
			TextView textView = (TextView)findViewById( R.id.notificationMsg );
			textView.setText( extras.getString( INPUT_KEY_MSG ) );
			
			// Get the OK and Cancel buttons.
			Button btnOk = (Button)findViewById( R.id.btnOK );
			Button btnCancel = (Button)findViewById( R.id.btnCancel );
			
			// Check it we have an installation URL.
			if( extras.containsKey( INPUT_KEY_URL ) )
			{
				// When this button is pressed, the message window goes away.
				btnCancel.setVisibility( View.VISIBLE );
				btnCancel.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// Exit this window.
						finish();
					}
				} );
				
				// The OK button is defined to install an APK.				
				// Parse out the metadata and download information
				// from the message URL.
				final String url = extras.getString( INPUT_KEY_URL );
				Map<String, String> urlParts = GetJarWeb.parseUrl( Utility.handleGetJarProtocol(url) );
								
				// Get the required url elements to allow installation.
				final String apkUri = urlParts.get( "apkUri" );
				final String downloadArgs = urlParts.get( "downloadArgs" );
				
				btnOk.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// Install the apk.
						Utility.installAPK( NotificationUIMsg.this, apkUri, downloadArgs );
						
						// Exit this window.
						finish();
					}
				} );
				
				// Check if this is an upgrade - used to determine button text.
				// Do this by accessing down through the extras.
				boolean isUpgrade = extras.getBoolean( INPUT_KEY_IS_UPGRADE, false );
				if( isUpgrade )
				{
					btnOk.setText( R.string.install );
				}
				else
				{
					btnOk.setText( R.string.ok );
				}
			}
			else
			{
				// When OK is pressed, the window goes away.
				btnCancel.setVisibility( View.GONE );
				btnOk.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View v )
					{
						// Exit this window.
						finish();
					}
				} );
			}
		}
		catch( Throwable t )
		{
			log.Log( t );
		}
	}
}
