/*
 * Holds process-wide client state: one lazily created Session object that owns a Handler and an
 * EventManager, plus static fields for the context, connectivity, user agent, database adapters
 * and an in-memory image and recommendation cache. setContext must run before the database fields
 * or network state are used; it stores the context, refreshes isConnected, fills USER_AGENT and
 * opens each adapter once. cleanup clears the singleton and context and closes the three adapters.
 */
package getjar.android.client.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import getjar.android.client.data.DBAdapterAppData;
import getjar.android.client.data.DBAdapterEvents;
import getjar.android.client.data.DBAdapterRunningApps;
import getjar.android.client.data.RecommandApp;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Session {
	public static String USER_AGENT  = null;
	public static Boolean isConnected = false;
	
	// Singleton
	private static Session mInstance;
	private static Context mContext;
	private static ConnectivityManager mConnectivityManager;
	private Logger log = new Logger(Constants.WARNING, this);
	private EventManager mEventManager;
	private Handler mHandler;

	public static DBAdapterAppData dbConnection;
	public static DBAdapterRunningApps dbConnectionRunningApps;
	public static DBAdapterEvents dbEvents;
	
	/**
	 * Soft references let the garbage collector reclaim cached bitmaps under memory pressure, so a
	 * lookup can return a reference that has already been cleared.
	 */
	public static HashMap<String, SoftReference<Bitmap>> Images = new HashMap<String, SoftReference<Bitmap>>();
	public static ArrayList<RecommandApp> RApps = new ArrayList<RecommandApp>();
	
	private Session() { 
	}
	
	/**
	 * Only the first call builds the instance and runs init. Because init creates a Handler with
	 * no Looper argument, that first call must happen on a thread that has a Looper, usually the
	 * UI thread.
	 */
	public static Session getInstance() {
		if ( mInstance == null ) {
			mInstance = new Session();
			init();
		}
		
		return mInstance;
	}
	
	private static void init() {
		mInstance.mHandler = new Handler();
		mInstance.mEventManager = new EventManager(mInstance.mHandler);
	}
	
	/**
	 * A non-empty user agent saved in preferences wins; otherwise the default string of a fresh
	 * WebView is used, which ties this call to the UI thread. Nothing here writes the value back
	 * to preferences.
	 */
	public static void setUserAgent(Context context)
	{
		mContext = context;
		
		SharedPreferences prefs = mContext.getSharedPreferences(Utility._PreferencesFileName, Context.MODE_PRIVATE);
		if (prefs.contains(Constants._PrefsKeyUserAgent)) {
		  String userAgent = prefs.getString(Constants._PrefsKeyUserAgent, "");
		  if (userAgent != null && userAgent.length() > 0)
		  {
		  	// Use the stored user agent
		  	USER_AGENT = userAgent;
		  }
		  else
			{
				WebView webView = new WebView(mContext);
				WebSettings webSettings = webView.getSettings();
				USER_AGENT = webSettings.getUserAgentString();
			}
		}
		else
		{
			WebView webView = new WebView(mContext);
			WebSettings webSettings = webView.getSettings();
			USER_AGENT = webSettings.getUserAgentString();
		}		
	}
	
	public static void setContext(Context context)
	{
		Logger.sLog("Session setting Context and db adapter");
		mContext = context;
		// The connectivity manager must be set before updateNetwork, which dereferences it.
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		updateNetwork();
		setUserAgent(context);
		
		 // Each adapter is created only while its field is null, so repeated setContext calls
		 // reuse the first adapters.
		 if (dbConnection == null) {
             dbConnection = new DBAdapterAppData(context);
		 }
		 
		 if (dbConnectionRunningApps == null) {
             dbConnectionRunningApps = new DBAdapterRunningApps(context);
		 }
		 
		 if (dbEvents == null) {
             dbEvents = new DBAdapterEvents(context);
		 }
	}	
	
	private static void updateNetwork() {
		// isConnected is a snapshot taken only when setContext runs; a null active network counts
		// as disconnected.
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
		isConnected = ni != null && ni.isConnected();
	}
	
	public void cleanup() {
		log.verbose("cleanup()");
		
		if ( mInstance != null ) {
			mInstance = null;
		}
		
		mContext = null;
		mConnectivityManager = null;
		
		// Assumes setContext ran earlier; without adapters these calls throw NullPointerException.
		dbConnection.close();
		dbConnectionRunningApps.close();
		dbEvents.close();
		
		mHandler = null;
	}
	
	// ========================================================================================
	// Accessors
	// ========================================================================================
	public ConnectivityManager getConnectivityManager() {
		log.verbose("getConnectivityManager()");
		return mConnectivityManager;	
	}
	
	public EventManager getEventManager() {
		
		log.verbose("getEventManager()");
		return mEventManager;
		
	}
	
	public void close() {
		log.verbose("close()");
		
		cleanup();
	}
}
