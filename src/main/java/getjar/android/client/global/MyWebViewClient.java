/*
 * Intercepts every URL the WebView would load and decides where it goes. parseUrl splits a URL
 * into a query-free base, returned as "apkUri", and a rebuilt query, returned as "downloadArgs",
 * with gjclnt=1 always appended. A downloadUrl parameter replaces the base. handleUrl then
 * compares the lowercased base against URL_PREFIXES. On a match it opens APKInstallActivity with
 * both values as extras. Otherwise it loads base plus "?" plus the arguments back into the same
 * view. Because the handler returns true, the WebView never loads the original URL by itself.
 */
package getjar.android.client.global;

import android.content.Intent;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import getjar.android.client.APKInstallActivity;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MyWebViewClient extends WebViewClient{
	public static final String QUERY_START = "?";
	public static final String QUERY_APPENDIX = "&";

	/**
	 * Also the start of one entry in URL_PREFIXES.
	 */
	public static final String GETJAR_HOME = "http://m.appstore.example";
	public static final String GETJAR_CLIENT_PARAM = "gjclnt=1";
	public static final String[] URL_PREFIXES =
		{
		"getjar://",
		"market://", 
		"http://market.android.com/",
		"http://download.appstore.example/",
		"http://download.stage.appstore.example/",
		GETJAR_HOME + "/gjclnt",
		"http://beta.appstore.example/gjclnt",
		"http://demo.appstore.example/gjclnt"
		};

	private String _currentPageTitle = null;
	private String currentPage = null;
	Logger log = new Logger(this);

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return handleUrl(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		log.debug(String.format("Error while loading URL '%1$s' [errorCode:%2$d description:%3$s]", failingUrl, errorCode, description));
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		log.verbose("onLoadResource:URL loading...:" + url);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,Message resend) 
	{
		// Form resubmission is always resent, without asking the user.
		resend.sendToTarget();
	}

	public static Map<String, String> parseUrl(String urlString) {
		Map<String, String> retMap = new HashMap<String, String>(2);

		String query = "";
		try {
			URL url = new URL(urlString);
			query = url.getQuery();
			// Rebuilds the URL from protocol, authority and path, which drops the query and any
			// fragment.
			urlString = String.format("%1$s://%2$s%3$s", url.getProtocol(), url.getAuthority(), url.getPath());

			// Every query gets the client parameter appended.
			if (query != null && query.length() != 0)
				query += QUERY_APPENDIX + GETJAR_CLIENT_PARAM;
			else
				query = GETJAR_CLIENT_PARAM;

		} catch (Throwable t) {
			// If the URL cannot be parsed, query stays "", so no arguments are collected and the
			// input string is returned unchanged as apkUri.
			Logger.sLog(t);
		}

		String downloadArgs = "";
		// Collect the query parameters as downloadArgs. If there is a field called
		// 'downloadUrl' its value is used as the new apkUri.
		String[] queryParams = query.split(QUERY_APPENDIX);
		for (String queryParam : queryParams) {
			// The limit of 2 keeps any further "=" inside the value. A parameter without "=" is
			// dropped, while "k=" is kept with an empty value.
			String[] keyValue = queryParam.split("=", 2);
			if (keyValue.length >= 2) {
				String key = keyValue[0];
				String val = keyValue[1];
				if (key.equalsIgnoreCase("downloadUrl")) {
					urlString = URLDecoder.decode(val);
				} else {
					if (downloadArgs.length() > 0) {
						downloadArgs += String.format("%1$s%2$s=%3$s", QUERY_APPENDIX, key, val);
					} else {
						downloadArgs += String.format("%1$s=%2$s", key, val);
					}
				}
			}
		}

		retMap.put("apkUri", urlString);
		retMap.put("downloadArgs", downloadArgs);
		return retMap;

	}//parseUrl()

	/**
	 * Handle the url.
	 * 
	 * @param view the web view loading the url
	 * @param url the url to load
	 * @return always true, the url is handled here
	 */
	private boolean handleUrl(WebView view, String url) {
		Map<String, String> urlParts = parseUrl(url);
		String uri = urlParts.get("apkUri");
		String downloadArgs = urlParts.get("downloadArgs");

		boolean isSpecialUrlPrefix = false;
		// The lowercased copy is used only for the prefix test; the original case is what gets
		// passed on.
		String compStr = uri.toLowerCase();
		for (String prefix : URL_PREFIXES)
			if (compStr.startsWith(prefix))
				isSpecialUrlPrefix = true;

		if (isSpecialUrlPrefix) {
			Intent apkInstallIntent = new Intent(view.getContext(), APKInstallActivity.class);
			// Start the install activity in a new task
			apkInstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.debug(String.format("UhandleURL: url:'%1$s'", uri));
			apkInstallIntent.putExtra("apkUri", uri);
			apkInstallIntent.putExtra("downloadArgs", downloadArgs);
			view.getContext().startActivity(apkInstallIntent);
		} else {
			// When parsing failed, downloadArgs is empty and the loaded URL ends in a bare "?".
			uri = uri + QUERY_START + downloadArgs;
			currentPage = uri;
			view.loadUrl(uri);
		}
	
		return true;
	}
}
