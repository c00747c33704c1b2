/*
 * Activity that shows the store site in a WebView and decides, for each address it is asked to
 * open, whether to load it in the page or hand it to the APK installer activity. parseUrl splits
 * an address into a target address and a query string carrying the client parameter. handleUrl
 * checks the target against the accepted prefixes before choosing. onCreate, the home menu item
 * and successful RECOMMAND results all go through handleUrl. A connectivity receiver, registered
 * only while the activity is resumed, shows or removes the network dialog as the connection
 * changes.
 */
package getjar.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import getjar.android.client.APKInstallActivity;
import getjar.android.client.R;
import getjar.android.client.global.Constants;
import getjar.android.client.global.GetJarServiceWorker;
import getjar.android.client.global.Logger;
import getjar.android.client.global.MyWebViewClient;
import getjar.android.client.global.Session;
import getjar.android.client.global.Utility;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GetJarWeb extends Activity
{
	public static final String GETJAR_HOME = "http://m.appstore.example";
	/**
	 * Parameter that parseUrl and onCreate add to the query of the addresses they build.
	 */
	public static final String GETJAR_CLIENT_PARAM = "gjclnt=1";
	public static final String QUERY_START = "?";
	public static final String QUERY_APPENDIX = "&";

	/**
	 * All prefixes are lowercase, and handleUrl lowercases the target before matching, so matching
	 * ignores case. Any match sends the address to the installer instead of the WebView.
	 */
	public static final String [] URL_PREFIXES = new String[]
	{
		"getjar://",
		"market://",
		"http://market.android.com/",
		"http://download.appstore.example/",
		"http://download.stage.appstore.example/",
		"http://m.appstore.example/gjclnt",
		"http://beta.appstore.example/gjclnt",
		"http://demo.appstore.example/gjclnt"
	};

	private Logger log = new Logger(this);

	private WebView gjwebview = null;
	/**
	 * currentPage is the address set at startup or last loaded in place. startPage keeps the first
	 * one for the home menu item.
	 */
	private String currentPage = null;
	private String startPage = null;
	/**
	 * Last title reported by the page, restored once loading reaches 100.
	 */
	private String _currentPageTitle = null;

	private void popWifiSetting()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		startActivity(intent);
	}

	protected Dialog onCreateDialog(int id)
	{
		if (id == Constants.NETWORK_DIALOG)
		{
			return networkSetting();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * OK opens the wireless settings screen. Cancel removes the dialog rather than dismissing it,
	 * so the next showDialog builds a fresh one through onCreateDialog.
	 */
	private Dialog networkSetting()
	{
		return new AlertDialog.Builder(GetJarWeb.this).setTitle(getResources().getString(R.string.networkdown))
				.setMessage(getResources().getString(R.string.configureSetting))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						popWifiSetting();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(Constants.NETWORK_DIALOG);
					}
				}).create();
	}

	private void registerNetworkChangeReceiver()
	{
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterNetworkChangeReceiver()
	{
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Each connectivity broadcast shows the network dialog when the reported network is not
	 * connected and removes it when it is.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			log.info("network:" + ni.toString());
			if (ni.isConnected())
			{
				removeDialog(Constants.NETWORK_DIALOG);
			}
			else
			{
				showDialog(Constants.NETWORK_DIALOG);
			}

		}
	};

	/**
	 * Parses url and returns substrings.
	 * 
	 * @param url
	 * @return
	 */
	public static Map<String, String> parseUrl(String url)
	{
		Map<String, String> retMap = new HashMap<String, String>(2);

		String query = "";

		try
		{
			// If the address cannot be parsed, the catch logs it and query stays empty, so the
			// loop below finds no pairs: apkUri is the input unchanged and downloadArgs is empty.
			java.net.URL urlclass = new java.net.URL(url);
			query = urlclass.getQuery();
			url = String.format("%1$s://%2$s%3$s", urlclass.getProtocol(), urlclass.getAuthority(), urlclass.getPath());
			// Either way the client parameter ends up in the query: no query gives "gjclnt=1", and
			// "a=1" gives "a=1&gjclnt=1".
			if (query == null || query.length() == 0)
			{
				query = GetJarWeb.GETJAR_CLIENT_PARAM;
			}
			else
			{
				query = query + GetJarWeb.QUERY_APPENDIX + GetJarWeb.GETJAR_CLIENT_PARAM;
			}
		} catch (Throwable t)
		{
			Logger.sLog(t);
		}

		String[] query_params = query.split(GetJarWeb.QUERY_APPENDIX);

		String downloadArgs = "";

		// look for downloadUrl only.
		for (String param : query_params)
		{
			// The limit of 2 keeps any "=" inside a value. A parameter without "=" has one part
			// and is dropped.
			String[] name_value = param.split("=", 2);
			if (name_value.length >= 2)
			{
				// A downloadUrl value, matched ignoring case, replaces the target address after
				// decoding and is left out of downloadArgs. For example,
				// a=1&downloadUrl=x&gjclnt=1 gives downloadArgs a=1&gjclnt=1. If it appears more
				// than once, the last one wins.
				if (name_value[0].equalsIgnoreCase("downloadUrl"))
				{
					// since we have url encoded get jar url, we need
					// to decode
					// it to use it.
					url = URLDecoder.decode(name_value[1]);
				}
				else
				{
					// An ampersand goes before every kept pair except the first.
					if (downloadArgs.length() > 0)
					{
						downloadArgs = downloadArgs + String.format("%1$s%2$s=%3$s", GetJarWeb.QUERY_APPENDIX, name_value[0],
								name_value[1]);
					}
					else
					{
						downloadArgs = downloadArgs + String.format("%1$s=%2$s", name_value[0], name_value[1]);
					}
				}
			}
		}
		retMap.put("apkUri", url);
		retMap.put("downloadArgs", downloadArgs);

		return retMap;

	}

	private boolean handleUrl(WebView view, String url)
	{

		Map<String, String> urlParts = parseUrl(url);
		String uri = urlParts.get("apkUri");
		String downloadArgs = urlParts.get("downloadArgs");
		// check if download url starts with any of the
		// acceptable prefixes.Do not download otherwise.
		boolean handleUrl = false;
		String compStr = uri.toLowerCase();
		for (String prefix : GetJarWeb.URL_PREFIXES)
		{
			if (compStr.startsWith(prefix))
			{
				handleUrl = true;
			}
		}
		if (handleUrl)
		{
			// Yes, we will handle it.
			// Launch APK downloader.
			Intent apkInstallIntent = new Intent(view.getContext(), APKInstallActivity.class);
			apkInstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.debug(String.format("UhandleURL: url:'%1$s'", uri));
			// The installer receives the target and the remaining query as separate extras, under
			// the same keys parseUrl uses.
			apkInstallIntent.putExtra("apkUri", uri);
			apkInstallIntent.putExtra("downloadArgs", downloadArgs);
			view.getContext().startActivity(apkInstallIntent);
		}
		else
		{
			// No. just load in the url in web browser.
			uri = uri + "?" + downloadArgs;
			// Otherwise the target, "?" and downloadArgs are joined back together and become the
			// current page before loading in place.
			currentPage = uri;
			view.loadUrl(uri);
		}

		// Every address is reported as handled, whichever branch ran.
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// perform some chores for the 1st run
		try
		{
			// Setup runs inside the try, so any failure in it is only logged. The finally block
			// still starts the background service.
			Utility.isFirstRun(this);

			_currentPageTitle = this.getString(R.string.app_name);

			// The platform requires requestWindowFeature to come before setContentView.
			requestWindowFeature(Window.FEATURE_PROGRESS);
			setContentView(R.layout.web_view);
			setProgressBarVisibility(true);

			gjwebview = (WebView) findViewById(R.id.webview);
			gjwebview.getSettings().setJavaScriptEnabled(true);

			// A non-empty override replaces the WebView's user agent. Null or empty keeps the
			// default.
			String userAgentToUse = Utility.getStringOverride("userAgentToUse", null);
			if (userAgentToUse != null && userAgentToUse.length() > 0)
			{
				gjwebview.getSettings().setUserAgentString(userAgentToUse);
				log.debug(String.format("Using user-agent override value: '%1$s'", userAgentToUse));
			}

			gjwebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			gjwebview.setWebViewClient(new MyWebViewClient());

			gjwebview.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
					// The window progress bar runs from 0 to 10000, so page progress 45 becomes
					// 4500.
					GetJarWeb.this.setProgress(progress * 100);
					// At 100 the saved page title replaces "Loading..." and both progress bars are
					// hidden.
					if (progress == 100)
					{
						GetJarWeb.this.setTitle(_currentPageTitle);
						GetJarWeb.this.setProgressBarIndeterminateVisibility(false);
						GetJarWeb.this.setProgressBarVisibility(false);
					}
					else
					{
						GetJarWeb.this.setTitle("Loading...");
						GetJarWeb.this.setProgressBarIndeterminateVisibility(true);
						GetJarWeb.this.setProgressBarVisibility(true);
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title)
				{
					_currentPageTitle = title;
				}
			});

			// An address from the launching intent gets the client parameter after "&" if it
			// already contains "?", and after "?" otherwise. Without an address, the home address
			// is used.
			if (this.getIntent() != null && this.getIntent().getDataString() != null
					&& this.getIntent().getDataString().length() > 0)
			{
				currentPage = this.getIntent().getDataString()
						+ (this.getIntent().getDataString().contains(GetJarWeb.QUERY_START) ? GetJarWeb.QUERY_APPENDIX : GetJarWeb.QUERY_START)
						+ GetJarWeb.GETJAR_CLIENT_PARAM;
			}
			else
			{
				currentPage = GetJarWeb.GETJAR_HOME + "?" + GetJarWeb.GETJAR_CLIENT_PARAM;
			}
			// Kept as the target of the home menu item.
			startPage = currentPage;

			handleUrl(gjwebview, currentPage);
		} catch (Throwable t)
		{
			this.log.Log(t);
		} finally
		{
			GetJarServiceWorker.ensureServiceIsRunning(this.getApplicationContext());
		}

		/*
		 * Registered for the context menu, so the menu opens with a long press on the WebView
		 */
		registerForContextMenu(gjwebview);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
	}

	/**
	 * Uses the same items as the options menu and runs the same actions, but returns the
	 * superclass result instead of true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{

		case R.id.reload:
			if (gjwebview != null)
			{
				gjwebview.reload();
			}
			return super.onContextItemSelected(item);

		case R.id.back:
			onBackPressed();
			return super.onContextItemSelected(item);

		case R.id.home:
			this.handleUrl(gjwebview, startPage);
			return super.onContextItemSelected(item);

		case R.id.exit:
			// Terminate the current page and go back to the main screen;
			this.finish();
			return super.onContextItemSelected(item);

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so the receiver is live only while the
		// activity is resumed.
		unregisterNetworkChangeReceiver();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerNetworkChangeReceiver();
		// The receiver reacts only to broadcasts, so the current state is checked from Session
		// once on each resume.
		if (!Session.isConnected)
		{
			showDialog(Constants.NETWORK_DIALOG);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		log.verbose("select item:");
		switch (item.getItemId())
		{

		case R.id.reload:
			if (gjwebview != null)
			{
				gjwebview.reload();
			}
			return true;

		case R.id.back:
			onBackPressed();
			return true;

		case R.id.home:
			this.handleUrl(gjwebview, startPage);
			return true;

		case R.id.exit:
			// Terminate the current page and go back to some place;
			this.finish();
			return true;

		default:
			// Unknown items return false so the platform can handle them.
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Steps back through the WebView history. With no history left, the activity finishes.
			if (!gjwebview.canGoBack())
			{
				this.finish();
			}
			else
			{
				gjwebview.goBack();
			}
		} catch (Throwable t)
		{
			this.log.Log(t);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// A successful RECOMMAND result carries the chosen address under "url", and it goes
		// through the same handling as any other address.
		case Constants.RECOMMAND:
			if (resultCode == RESULT_OK)
			{
				String url = data.getStringExtra("url");
				this.handleUrl(gjwebview, url);
			}
			break;
		}
	}
}
