package getjar.android.client.global;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class GetJarWatchDog implements Thread.UncaughtExceptionHandler {
	//***************************************************************************
	// Constants definition
	//***************************************************************************
	public static final String TAG = "GetJarWatchDog";

	public static final int CRS_CONFIG_LOGLEVEL = 4;
	public static final int CRS_REPORTFILES_MAXNUMBER = 99;
	public static final long CRS_REPORTFILES_MAXSIZE = 3500000L; // 3.5M bytes

	public static int CRS_CONFIG_LOG_RINGBUFFER_MAXSIZE = 512 * 1024; // default = 512K bytes
	public static final int CRS_CONFIG_LOG_RINGBUFFER_MINSIZE = 50000;
	public static final String CRS_CONFIG_INSTALL_DONE_FILE = "crs_config.install_done";
	public static final String CRS_GetJarWatchDog_SERVICENAME = ".global.GetJarWatchDogService";
	public static final String CRS_REPORTFILE_SUFFIX = ".report";

	//***************************************************************************
	// Static variables definition
	//***************************************************************************
 	private static Thread.UncaughtExceptionHandler S_mPreviousHandler;
	private static GetJarWatchDog S_mInstance = null;

	/** Make sure only initialize once in the whole application life cycle **/
	private static boolean S_mInitialized = false;

	//***************************************************************************
	// Private or Protected variables definition
	//***************************************************************************
	private Context mContext;
	private SharedPreferences mPref;
	// The name of the application's package.
	String PackageName;
	// The name of the file path
	String FilePath;
	// The android version code of the application.
	int VersionCode;
	// The android version name of the application.
	String VersionName;
	// The build information of package
	String AndroidVersion;
	String Board;
	String Brand;
	String Device;
	String Display;
	String FingerPrint;
	String Host;
	String Id;
	String Manufacturer;
	String Model;
	String Product;
	String Tags;
	long Time;
	String Type;
	String User;
	// Phone specific information
	String PhoneModel;
	// The current date when the error occurred, application crashed.
	Date CurDate;
	// The current date in string format when the error occurred, application crashed.
	String ReportDate;
	String mReportID;
	String mRestartActivity = null;
	// The currently accumulated log data.
	StringBuilder LoggerData = new StringBuilder("");

	private ComponentName mGetJarWatchDogService = null;
	private int crsRingbufferMax = CRS_CONFIG_LOG_RINGBUFFER_MAXSIZE;
	private int crsRingbufferMin = CRS_CONFIG_LOG_RINGBUFFER_MINSIZE;
	private int crsLogLevel = CRS_CONFIG_LOGLEVEL;

	//***************************************************************************
	// Public methods definition
	//***************************************************************************
	public static GetJarWatchDog getInstance() {
		if (S_mInstance == null) {
			S_mInstance = new GetJarWatchDog();
		}
		return S_mInstance;
	}//getInstance()

	public GetJarWatchDog() {
	}

	public GetJarWatchDog setContext(Context context) {
		mContext = context;
		retrieveFilePath();
		PackageName = context.getPackageName();

		mPref = context.getSharedPreferences(Constants.WATCHSHAREDPREFERENCE, Context.MODE_PRIVATE);

		Log.d("StoreClient", "IP:" + getLocalIpAddress());
		return S_mInstance;
	}

	/**
	 * Retrieve the FilePath
	 */
	private void retrieveFilePath() {
		FilePath = mContext.getFilesDir().getAbsolutePath();
		Log.d("StoreClient", "FILE path:" + FilePath);
	}

	/**
	 * Resets the maximum ring buffer size to its default.
	 */
	public void resetDefaultLogSize() {
		crsRingbufferMax = CRS_CONFIG_LOG_RINGBUFFER_MAXSIZE;
	}

	/**
	 * Installs this watchdog as the default uncaught exception handler (only once)
	 * and reads the logging settings.
	 * @param context the context from where the watchdog is initialized.
	 */
	public void Init(Context context) {
		Log.d(TAG, "Init()");
		if (!S_mInitialized) {
			S_mInitialized = true;
			S_mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			setContext(context);
			collectInformation(context);
		}
		initLogging();
	}

	/**
	 * Adds a message to the log ring buffer if its level is enabled.
	 * @param logType Log level at which you want to add to ringbuffer.
	 * @param logMsg The message to add.
	 */
	public void AddLogData(int logType, String logMsg) {
		try {
			if(crsLogLevel >= logType){
				// Append msg in ring buffer and update position.
				LoggerData.append(logMsg);
				// Drop the oldest data if the ring buffer exceeds max buffer size.
				if(LoggerData.length() > crsRingbufferMax) LoggerData.delete(0, crsRingbufferMax - crsRingbufferMin);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}//AddLogData()

	public void ClearLogData() {
		LoggerData = new StringBuilder();
	}

	/**
	 * Call that if you declare a variable of Throwable. A good example is: --
     * <code>
     * try {
     *     processData();
     * } catch (final Throwable th) {
     *     Log.e(TAG, "Faild to process data", th);
     *     GetJarWatchDog.getInstance().createReport(th);
     * }
 	 * </code>
	 * @param error Throwable to create a crash report.
	 */
	public void createReport(Throwable error) {
		CurDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z '(GMT'Z')'");
		ReportDate = sdf.format(CurDate);

		try {
			// Check if not too many reports have been generated
			if (GetErrorFileList().length <= CRS_REPORTFILES_MAXNUMBER) {
				// StackTrace
				String StackStr = "";
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				if(error != null) error.printStackTrace(printWriter);
				StackStr = result.toString();

				// Caused by StackTrace
				StringBuffer CauseStr = new StringBuffer();
				for (Throwable cause = null != error ? error.getCause() : null; cause != null; cause = cause.getCause()) {
					cause.printStackTrace(printWriter);
					CauseStr.append(result.toString().substring(StackStr.length() + CauseStr.length()));
				}

				// File names in the files directory must not contain path separators
	    		String FileName = ReportDate.replace('/', '-')+CRS_REPORTFILE_SUFFIX; 
 	    		FileOutputStream trace = mContext.openFileOutput(FileName, Context.MODE_PRIVATE);
				try {
					trace.write(CreateInformationString().getBytes());
					trace.write(LoggerData.toString().getBytes());
					trace.write(CauseStr.toString().getBytes());
					trace.write(StackStr.getBytes());
				} finally {
					trace.close();
				}
			}	        
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}//createReport()

	//***************************************************************************
	// Private methods definition
	//***************************************************************************
	/*
	 * Reads the log level and ringbuffer sizes from shared preferences, only if existing.
	 */
	private void initLogging() {
		try {
			if(mPref.contains(Constants.WATCHLOGLEVEL))
				crsLogLevel = mPref.getInt(Constants.WATCHLOGLEVEL, CRS_CONFIG_LOGLEVEL);

			if(mPref.contains(Constants.WATCHMAXRINGBUFFER))
				crsRingbufferMax = mPref.getInt(Constants.WATCHMAXRINGBUFFER, CRS_CONFIG_LOG_RINGBUFFER_MAXSIZE);

			if(mPref.contains(Constants.WATCHMINRINGBUFFER))
				crsRingbufferMin = mPref.getInt(Constants.WATCHMINRINGBUFFER, CRS_CONFIG_LOG_RINGBUFFER_MINSIZE);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 
	 * Check if there's any report
	 * This utility function can be called from other class.
	 */
	public boolean bIsThereAnyErrorFile() {
		return GetErrorFileList().length > 0;
	}

	/**
	 * Delete all report files in the directory
	 */
	public void DeleteAllCrashReports() {
		try {
			retrieveFilePath();
			if (bIsThereAnyErrorFile()) {
				String[] ErrorFileList = GetErrorFileList();
				for (String curFile : ErrorFileList) {
					String filePath = FilePath + "/" + curFile;
					File delFile = new File(filePath);
					delFile.delete();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets current application's exception log records list. 
	 */
	String[] GetErrorFileList() {
		String res[] = null;
		try {
			File dir = new File(FilePath + "/");
			dir.mkdir();  // Create if necessary

			FilenameFilter fnf = new FilenameFilter() {
				public boolean accept(File file, String s) {
					return s.endsWith(CRS_REPORTFILE_SUFFIX);
				}
			};
			res = dir.list(fnf);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Renames a report file in the file directory.
	 */
	void renameErrorFile(String oldFileName, String newFileName) {
		try {
			File file = new File(FilePath + "/" + oldFileName);
			if (file.exists()) {
				file.renameTo(new File(FilePath + "/" + newFileName));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Calculates the free space of the data filesystem.
	 *
	 * @return Number of bytes available, or -1 on error.
	 */
	public long getAvailableInternalMemorySize() {
		long Tot = -1;
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			Tot = availableBlocks * blockSize;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Tot;
	}

	/**
	 * Calculates the total size of the data filesystem.
	 *
	 * @return Total number of bytes, or -1 on error.
	 */
	public long getTotalInternalMemorySize() {
		long Tot = -1;
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			Tot = totalBlocks * blockSize;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Tot;
	}

	/**
	 * Saves the recoverable information of this application
	 *
	 * @param context An android context
	 */
	void collectInformation(Context context) {
		try {
			retrieveFilePath();

			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			// Version
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			VersionName = pi.versionName;
			VersionCode = pi.versionCode;
			PackageName = pi.packageName;
			
			// Android version
			AndroidVersion = Build.VERSION.RELEASE;
			
			Board = Build.BOARD;
			Brand = Build.BRAND;
			Device = Build.DEVICE;
			Display = Build.DISPLAY;
			FingerPrint = Build.FINGERPRINT;
			Host = Build.HOST;
			Id = Build.ID;
			Model = Build.MODEL;
			Product = Build.PRODUCT;
			Tags = Build.TAGS;
			Time = Build.TIME;
			Type = Build.TYPE;
			User = Build.USER;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Create the string of the package information.
	 *
	 * @return application every information in one string.
	 */
	public String CreateInformationString() {
		String ReturnVal = "";
		try {
			collectInformation(mContext);

			StringBuffer info = new StringBuffer();
			info.append("Version : "+VersionName);
			info.append("\n");
			info.append("VersionCode : "+VersionCode);
			info.append("\n");
			info.append("Package : "+PackageName);
			info.append("\n");
			info.append("FilePath : "+FilePath);
			info.append("\n");
			info.append("Android Version : "+AndroidVersion);
			info.append("\n");
			info.append("Board : "+Board);
			info.append("\n");
			info.append("Brand : "+Brand);
			info.append("\n");
			info.append("Device : "+Device);
			info.append("\n");
			info.append("Display : "+Display);
			info.append("\n");
			info.append("Finger Print : "+FingerPrint);
			info.append("\n");
			info.append("Host : "+Host);
			info.append("\n");
			info.append("ID : "+Id);
			info.append("\n");
			info.append("Model : "+Model);
			info.append("\n");
			info.append("Product : "+Product);
			info.append("\n");
			info.append("Tags : "+Tags);
			info.append("\n");
			info.append("Time : "+Time);
			info.append("\n");
			info.append("Type : "+Type);
			info.append("\n");
			info.append("User : "+User);
			info.append("\n");
			info.append("Total Internal memory : "+getTotalInternalMemorySize());
			info.append("\n");
			info.append("Available Internal memory : "+getAvailableInternalMemorySize());
			info.append("\n");
			ReturnVal = info.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ReturnVal;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.i(GetJarWatchDog.TAG, "uncaughtException():");
		e.printStackTrace();
		createReport(e);
		try {
			startService();
		}
		catch (Throwable th) {
			th.printStackTrace();
		}

		Log.d(GetJarWatchDog.TAG, "mGetJarWatchDogService=" + mGetJarWatchDogService);

		if (mGetJarWatchDogService == null)
			S_mPreviousHandler.uncaughtException(t, e);
		else
			exitCurrentThreadImmediately();
	}

	/** Start the watchdog service **/
	public void startService() {
		try {
			Intent i = new Intent();
			i.setClassName(PackageName, PackageName + CRS_GetJarWatchDog_SERVICENAME);
			mGetJarWatchDogService = mContext.startService(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Stop the watchdog service **/
	public void stopService() {
		try {
			Intent i = new Intent();
			i.setClassName(PackageName, PackageName + CRS_GetJarWatchDog_SERVICENAME);
			mContext.stopService(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Destroy current process. **/
	public void exitCurrentThreadImmediately() { 
		try {
			/* 
			 * Calling System.exit(), kills the (whole) process immediately.
			 */ 
			System.exit(-1);
		} catch (SecurityException se) {
			se.printStackTrace(); 
		}
	}

	/**
	 * Get a single line of text from a file in the data directory.
	 * This is always for internal use only.
	 * @param FileName name of the file to search for.
	 * @return the line of text, or "" on all error conditions.
	 */ 
	public String GetFileSingleLineContent(String FileName) {
		String result = "";
		try {
			File f = new File(FilePath + "/" + FileName);
			if (!f.exists()) result = "";
			else {
				BufferedReader input = new BufferedReader(new FileReader(f));
				String line = input.readLine();
				input.close();
				if (line == null) result = "";
				else result = line;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "";
		}
		return(result);
	}

	/**
	 * Get a multi-line text from a file in the data directory.
	 * 
	 * This is always for internal use only. The content is return as an array of Strings,
	 * one for every line in the text file.
	 * @param FileName name of the file to search for.
	 */
	public String[] GetFileContent(String FileName) {
		try {
			File f = new File(FilePath + "/" + FileName);
			if (f.exists()) { 
				BufferedReader input = new BufferedReader(new FileReader(f));
				String line = null;
				StringBuffer filecontentSbuffer = new StringBuffer();
				while ((line = input.readLine()) != null) {
					filecontentSbuffer.append(line + "\n");
				} 
				input.close();
			 	return filecontentSbuffer.toString().split("\\n");
			}//fi exists
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}//GetFileContent()

	public String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface
	                .getNetworkInterfaces(); en != null && en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf
	                    .getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
	                    return inetAddress.getHostAddress().toString();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        ex.printStackTrace(); 
	    }
	    catch (Exception ex) {
	        ex.printStackTrace(); 
	    }
	    return null;
	}
}//GetJarWatchDog
