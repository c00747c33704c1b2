package getjar.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.Logger;

/**
 * BroadcastReceiver for auto-start and maintenance of the GetJarServiceWorker
 */
public class ServiceMonitor extends BroadcastReceiver
{
    // local logger
	private Logger log = new Logger( this );

	/**
	 * Handle broadcast message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
	        // Start (or make sure it's running).
			GetJarServiceWorker.ensureServiceIsRunning( context.getApplicationContext() );
						
			log.debug( String.format( "Started the GetJar worker service in response to an '%1$s' event", intent.getAction() ) );
		}
		catch( Throwable exc )
		{
			log.Log( exc );
		}
	}

}
