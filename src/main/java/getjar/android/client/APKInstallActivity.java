/*
 * Downloads an app package named by the launching intent and hands it to the system installer,
 * showing a progress bar and a percentage line while it runs. onCreate builds the view, reads the
 * package URI and download arguments from either the intent's data URI or its extras, caches them
 * in fields and starts APKInstallTask. The task downloads on a worker thread and reports
 * percentages back to the UI thread. In onPostExecute it either launches the install or market
 * intent and finishes, or shows one of three dialogs chosen by id. The dialogs either end the
 * activity with RESULT_CANCELED or open application settings, and returning from settings reruns
 * the task from the cached fields.
 */
package getjar.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import getjar.android.client.data.DBAdapterAppData;
import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.Logger;
import getjar.android.client.global.Utility;
import getjar.android.client.ui.GetJarWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public class APKInstallActivity extends Activity
{
	/**
	 * Each key serves three roles: a query parameter name in the data URI, an intent extra name,
	 * and a key in the bundle handed to the task.
	 */
	public static final String APK_URI_KEY = "apkUri";
	public static final String DOWNLOAD_ARGS = "downloadArgs";
	/**
	 * The values are kept after parsing so a retry from onActivityResult and the bad-URL dialog
	 * message can reuse them.
	 */
	private String cached_apkUri, cached_downloadArgs;
 	private static final int REQUEST_CODE_APPLICATION_SETTINGS = 1;
 	/**
 	 * The dialog ids travel through APKInstallTask.dialogId into showDialog and are matched in
 	 * onCreateDialog, where any other id yields a null dialog.
 	 */
 	private static final int DIALOG_BAD_MARKET_URL_ID = 10;
	private static final int DIALOG_ENABLE_THIRD_PARTY = 20; 
	private static final int DIALOG_DOWNLOAD_FAILED = 30;
	/**
	 * The view is held in a field so onConfigurationChanged can reattach the same views, keeping
	 * the current progress and text.
	 */
	private LinearLayout view = null;
	private ProgressBar progressBar;
	private TextView tv;
	private Logger log;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			this.log = new Logger(this);		
			// The return value is not used here.
			Utility.isFirstRun(this);
			// requestFeature must run before setContentView, or Android throws.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);	
			
			view = createLinearLayout();
			
			progressBar = createProgressBar();
			view.addView(progressBar, 0);
			
			tv = createTextView();
			view.addView(tv, 1);
			setContentView(view);
			
			String intentUrl = this.getIntent().getDataString();
			this.log.debug(String.format("INSTALL REQUEST: '%1$s'", intentUrl));
			// A data URI takes precedence, and the extras are read only when the intent has no
			// data.
			if (intentUrl != null)//parameters come from the data URI
			{
				Map<String, String> parameters = GetJarWeb.parseUrl(Utility.handleGetJarProtocol(intentUrl));
				this.cached_apkUri = parameters.get(APK_URI_KEY);
				this.cached_downloadArgs = parameters.get(DOWNLOAD_ARGS);
			}
			else//parameters come from the intent extras
			{
				this.cached_apkUri = this.getIntent().getStringExtra(APKInstallActivity.APK_URI_KEY);
				this.cached_downloadArgs = this.getIntent().getStringExtra(APKInstallActivity.DOWNLOAD_ARGS);
			}
			log.debug("url:" + this.cached_apkUri + " downloadArgs:" + this.cached_downloadArgs);
			// The protocol handling is applied after both branches, so a URI from the extras is
			// treated the same way as one from the data URI.
			this.cached_apkUri = Utility.handleGetJarProtocol(this.cached_apkUri);
			
			Bundle b = new Bundle();
			b.putString(APKInstallActivity.APK_URI_KEY, this.cached_apkUri);
			b.putString(APKInstallActivity.DOWNLOAD_ARGS, this.cached_downloadArgs);
			
			// The task reads its inputs from this bundle rather than from the activity's fields.
			new APKInstallTask().execute(b);
		}
		catch (Throwable x) 
		{
			// A failure here is only logged, so the activity stays open with no task started.
			this.log.Log(x);
		}
		finally
		{
			// Because this is in finally, it runs whether or not setup succeeded.
			GetJarServiceWorker.ensureServiceIsRunning(this.getApplicationContext());
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int idDialog)
	{
		Dialog dialog = null;
		
		switch (idDialog)
		{
			case DIALOG_DOWNLOAD_FAILED:
			{
				dialog =
					new AlertDialog.Builder(this)
						.setMessage(R.string.badDownload)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								// The result is set before finish so the caller receives
								// RESULT_CANCELED.
								setResult(Activity.RESULT_CANCELED);
								finish();
								dialog.cancel();
							}
						})
						.create();
				break;
			}
			case DIALOG_ENABLE_THIRD_PARTY:
			{
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.mustAllowNonMarketApps)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_SETTINGS);
							// The answer comes back through onActivityResult with this request
							// code, which starts the download again.
							APKInstallActivity.this.startActivityForResult(i, REQUEST_CODE_APPLICATION_SETTINGS);
							dialog.cancel();
						}
					}).create();
				break;
			}
			case DIALOG_BAD_MARKET_URL_ID:
			{
				dialog = new AlertDialog.Builder(this)
					.setMessage(String.format(this.getResources().getString(R.string.badMarketURL), this.cached_apkUri))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							APKInstallActivity.this.setResult(Activity.RESULT_CANCELED);
							APKInstallActivity.this.finish();
							dialog.cancel();
						}
					})
					.create();
				break;
			}
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        	case REQUEST_CODE_APPLICATION_SETTINGS:
        	{
        		try
        		{
        			// The result code is only logged. The task is rerun regardless, and if the
        			// setting is still off, the same dialog appears again.
        			this.log.info("* REQUEST_CODE_APPLICATION_SETTINGS " + Integer.toString(resultCode));
                    try
                    {
                    	Bundle b = new Bundle();
            			b.putString(APKInstallActivity.APK_URI_KEY, this.cached_apkUri);
            			b.putString(APKInstallActivity.DOWNLOAD_ARGS, this.cached_downloadArgs);
            			
            			new APKInstallTask().execute(b);
                    }
                    catch (Throwable x)
                    {
                    	String msg = x.getMessage();
                        this.tv.setText(msg);
                    }
        		}
        		catch (Throwable x)
        		{
        			this.log.Log(x);
        		}
        		break;
        	}
        }
	}
		
	private class APKInstallTask extends AsyncTask<Bundle, Integer, Intent>
	{
		/**
		 * These fields are written on the worker thread in doInBackground and read on the UI
		 * thread in onPostExecute. AsyncTask orders those two calls.
		 */
		private boolean showDialog = false;
		private int dialogId = 0;		
		/**
		 * The helper is kept here so onPostExecute can close it after both success and failure.
		 */
		private DownloadHelper downloadHelper = null;
		
		@Override
		protected void onPreExecute()
		{
			try
			{				
				APKInstallActivity.this.progressBar.setMax(100);
				APKInstallActivity.this.progressBar.setProgress(0);
				APKInstallActivity.this.tv.setText("Downloading your selected application. 0% downloaded.");	
			}
			catch (Throwable x)
			{
				APKInstallActivity.this.log.Log(x);
			}
		}
		
		@Override
		protected Intent doInBackground(Bundle... params)
		{
			try
			{
				// With no bundle the method returns null without setting a dialog, so
				// onPostExecute does nothing and the activity stays open.
				if (params != null && params.length > 0)
				{
					String apkUri = params[0].getString(APKInstallActivity.APK_URI_KEY);
					String downloadArgs = params[0].getString(APKInstallActivity.DOWNLOAD_ARGS);
					
					APKInstallActivity.this.log.debug(String.format("INSTALLING URI:'%1$s' ARGS:'%2$s'", apkUri, downloadArgs));
					
					Intent installIntent = null;
					int totalSize = 0;
					int alreadyRead = 0;
					int bytesRead = 0;
					
					FileOutputStream outStream = null;
					File outFile = null;
					
					this.downloadHelper = new DownloadHelper(apkUri);
					String byteSourceUri = this.downloadHelper.getByteSourceUri();
					
					// A market URL is handed to whatever handles ACTION_VIEW for it, with no
					// download here. The download arguments are stored first, under the package id
					// from the query.
					if(DownloadHelper.isMarketURL(byteSourceUri))
					{
						if(downloadArgs != null && downloadArgs.length() > 0) 
						{
							String id = null;
							// For "x?id=com.a&b=1" the query is "id=com.a&b=1", which yields id
							// "com.a". Without a '?', indexOf gives -1, so the whole string is
							// scanned.
							String queryString = byteSourceUri.substring(byteSourceUri.indexOf("?") + 1);
							String[] queryParams = queryString.split("&");
							for(String param : queryParams) 
							{
								String[] keyValue = param.split("=");
								// The key match ignores case. A bare "id=" splits into one element
								// and is skipped. If the id appears twice, the last one wins.
								if(keyValue[0].equalsIgnoreCase("id") && keyValue.length >= 2) 
								{
									id = keyValue[1];
								}
							}
							
							if(id == null || id.length() <= 0) 
							{
								this.showDialog = true;
								this.dialogId = DIALOG_BAD_MARKET_URL_ID;
								return null;
							}
							
							// The arguments are keyed by package id, the same key the download
							// branch reads from the archive.
							DBAdapterAppData db = new DBAdapterAppData(getBaseContext());
							
							try 
							{
								db.downloadArgsUpsert(id, downloadArgs);
							}
							finally 
							{
								db.close();
							}
						}
						
						installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(byteSourceUri));
						installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					else
					{
						// A missing setting reads as 0 and counts as disabled, which raises the
						// enable dialog before anything is downloaded.
						int allowAppsSetting = Settings.Secure.getInt(getContentResolver(), 
								Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
						if (allowAppsSetting == 0) 
						{
							this.showDialog = true;
							this.dialogId = DIALOG_ENABLE_THIRD_PARTY;		
							return null;
						}
						
						// init is called only when the helper has no stream yet.
						InputStream inStream = this.downloadHelper.getInStream();
						if(inStream == null)
						{
							this.downloadHelper.init();
						}
						
						//build the file in the external cache if writable, otherwise in internal storage
						String fileName = UUID.randomUUID().toString() + ".apk";
						try
						{
							// The file goes to the external cache directory when it is writable,
							// and otherwise to the app's files directory under the same random
							// name.
							File cacheLocation = Utility.getExternalCacheLocation();
							outFile = new File(cacheLocation, fileName);
							if(cacheLocation.canWrite())
							{
								outStream = new FileOutputStream(outFile);
							}
							else
							{
								outFile = new File(getBaseContext().getFilesDir(), fileName);
								outStream = getBaseContext().openFileOutput(fileName, MODE_WORLD_READABLE);
							}
							
							APKInstallActivity.this.log.debug(String.format("APK cache file created: '%1$s'", outFile.getAbsolutePath()));
						
							// The helper may already hold bytes in its buffer. Those count toward
							// the progress, and the loop writes them first.
							totalSize = this.downloadHelper.getBytesTotal();
							alreadyRead = this.downloadHelper.getBytesAlreadyRead();
							bytesRead = alreadyRead;
							
							// The double cast keeps the fraction, so 512 bytes of 2048 gives 0.25
							// × 100 = 25 percent.
							int percent = (int) ((double)bytesRead / totalSize * 100);
							this.publishProgress(percent);
							
							// When nothing is buffered, the first chunk is read here so the loop
							// starts with data in the buffer.
							if(alreadyRead <= 0)
							{
								alreadyRead = this.downloadHelper.getInStream().read(this.downloadHelper.getBuffer());
								bytesRead = bytesRead + alreadyRead;
								percent = (int) ((double)bytesRead / totalSize * 100);
								this.publishProgress(percent);
							}
							
							// Each pass writes the chunk already in the buffer and then reads the
							// next one. A read of -1 ends the loop before any write.
							while(alreadyRead != -1)
							{
								outStream.write(this.downloadHelper.getBuffer(), 0, alreadyRead);
					        	alreadyRead = this.downloadHelper.getInStream().read(this.downloadHelper.getBuffer());
					        	bytesRead = bytesRead + alreadyRead;
					        	
					        	percent = (int) ((double)bytesRead / totalSize * 100);
								this.publishProgress(percent);
					        }
							
							// Forces the bar to full once the stream is exhausted, whatever the
							// running count reached.
							this.publishProgress(100);
							
							if(downloadArgs != null && downloadArgs.length() > 0) 
							{
								// The package name is read from the downloaded archive, so the
								// arguments are stored under the same kind of key the market
								// branch uses.
								PackageInfo packInfo = getBaseContext().getPackageManager().getPackageArchiveInfo(outFile.getAbsolutePath(), PackageManager.GET_META_DATA);
								
								DBAdapterAppData db = new DBAdapterAppData(getBaseContext());
								try 
								{
									db.downloadArgsUpsert(packInfo.packageName, downloadArgs);
								}
								finally 
								{
									db.close();
								}
							}
						}
						catch (Throwable x)
						{	
							// A partly written file is deleted, and the rethrow reaches the outer
							// catch, which selects the download-failed dialog.
							if(outFile != null)
							{
								outFile.delete();
							}
							throw x;
						}
						finally
						{						
							// The stream is flushed and closed on both success and failure, before
							// the install intent refers to the file.
							if(outStream != null)
							{							
								outStream.flush();
								outStream.close();
							}
							if(outFile != null)
							{
								outFile.deleteOnExit();
							}
						}
						
						// The file URI with the package-archive MIME type routes the intent to the
						// system installer.
						installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent.setDataAndType(Uri.fromFile(outFile), "application/vnd.android.package-archive");
						installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					return installIntent;
				}
			}
			catch (Throwable x) 
			{
				// Any failure in the task, including a rethrown download error, ends up here and
				// shows the download-failed dialog.
				APKInstallActivity.this.log.Log(x);
				this.showDialog = true;
				this.dialogId = DIALOG_DOWNLOAD_FAILED;
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			try
			{
				// Only the first value is used, because every publishProgress call here passes one
				// percentage.
				int progressInt = values[0];
				APKInstallActivity.this.progressBar.setProgress(progressInt);
				APKInstallActivity.this.tv.setText("Downloading your selected application. " + progressInt  + "% downloaded.");
			}
			catch (Throwable x)
			{
				APKInstallActivity.this.log.Log(x);
			}
		}
		
		@Override
		protected void onPostExecute(Intent result)
		{
			try
			{
				// A pending dialog takes precedence over the result, since the worker returns null
				// whenever it sets one.
				if (this.showDialog)
				{
					APKInstallActivity.this.showDialog(this.dialogId);
				}
				else
				{
					// A null result with no dialog leaves the activity open. Otherwise the
					// activity finishes right after handing off the intent.
					if (result != null)
					{
						APKInstallActivity.this.startActivity(result);
						APKInstallActivity.this.finish();
					}
				}
			}
			catch (Throwable x)
			{
				APKInstallActivity.this.log.Log(x);
			}
			finally
			{
				// The helper is closed in finally, and any error from close is swallowed so it
				// cannot mask the outcome above.
				if (this.downloadHelper != null)
				{
					try
					{
						this.downloadHelper.close();
					}
					catch (Throwable x)
					{
					}
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The same layout object is set again, so the progress bar and text keep their current
		// state.
		APKInstallActivity.this.setContentView(this.view);
	}
	
	private ProgressBar createProgressBar()
	{
		// The cast applies to the density alone, so a density of 1.5 gives 1 × 300 = 300 pixels
		// for the width, and 2.0 gives 600.
		float PIXEL_DENSITY = getResources().getDisplayMetrics().density;
		ProgressBar pb = new ProgressBar(this, null, android.R.style.Widget_ProgressBar_Horizontal);
		pb.setProgressDrawable(Resources.getSystem().getDrawable(android.R.drawable.progress_horizontal));
		pb.setLayoutParams(new ViewGroup.LayoutParams((int) PIXEL_DENSITY * 300, (int) PIXEL_DENSITY * 30));
		pb.setPadding(0, (int) PIXEL_DENSITY * 3, 0, (int) PIXEL_DENSITY * 3);
		pb.setIndeterminate(false);
		pb.setMax(100);
		return pb;
	}
	
	private TextView createTextView()
	{
		float PIXEL_DENSITY = getResources().getDisplayMetrics().density;
		TextView tv = new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The padding uses the same truncated density multiple as the progress bar.
		tv.setPadding(0, (int) PIXEL_DENSITY * 5, 0, (int) PIXEL_DENSITY * 3);
		tv.setGravity(android.view.Gravity.CENTER);
		tv.setTextSize(18);
		return tv;
	}
		
	private LinearLayout createLinearLayout()
	{
		float PIXEL_DENSITY = getResources().getDisplayMetrics().density;
		LinearLayout linearview = new LinearLayout(this);
		linearview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The padding is ten times the truncated density on every side, for example 20 pixels at
		// density 2.0.
		linearview.setPadding((int) PIXEL_DENSITY * 10, (int) PIXEL_DENSITY * 10, (int) PIXEL_DENSITY * 10, (int) PIXEL_DENSITY * 10);
		linearview.setGravity(android.view.Gravity.CENTER);
		linearview.setOrientation(LinearLayout.VERTICAL);
		return linearview;
	}
}
