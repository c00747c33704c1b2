package getjar.android.client.global;

public class Constants {
	//define the global data structure.
	public static final int FIRSTTIME = 0;
	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	public static final int WAITTIME = 300000; //mili second
	public static final int RETRY = 3; //times  

	//define the log level
	public static final int VERBOSE = 4;
	/**
	 * A higher level means more detail, from ERROR at 0 to VERBOSE at 4.
	 */
	public static final int DEBUG = 3;
	public static final int INFO =2;
	public static final int WARNING = 1;
	public static final int ERROR = 0;
	
	//define the recommand screen index;
	public static final int NETWORK_DIALOG = 1;
	/**
	 * LOADING and RECOMMAND share index 0.
	 */
	public static final int LOADING = 0;
	public static final int RECOMMAND = 0;
	
	//define the log type for log level;
	public static final String TAG = "GetJar"; 
	public static final String WATCHLOGLEVEL = "WatchLogLevel";
	public static final String WATCHSHAREDPREFERENCE = "WatchDogSP";
	public static final String WATCHMAXRINGBUFFER = "WatchMaxRB";
	public static final String WATCHMINRINGBUFFER = "WatchMinRB";
	
	public static final String PICON_LOCATION = "/getjar/picons/";
	
	//define the preferences file name
	public static final String _PreferencesFileName = "GetJarClientPrefs";
	/**
	 * Keys inside the _PreferencesFileName file; renaming one stops older stored values from being
	 * read.
	 */
	public static final String _PrefsKeyLaunchCount = "LaunchCount";
	public static final String _PrefsKeyInstallationID = "InstallationID";
	public static final String _PrefsKeyFirstRunFlag = "FirstRunFlag";
	public static final String _PrefsKeyUserID = "UserID";
	public static final String _PrefsKeyUserAgent = "UserAgent";
	public static final String _PrefsKeyInstallTime = "InstallTime";
}
