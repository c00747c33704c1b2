package getjar.android.client;

import getjar.android.client.global.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where an APK's bytes come from, following an http link through its redirects (a store
 * link may end on a market link), and reads them for APKInstallActivity's download.
 */
public class DownloadHelper {
	private static final int MAX_REDIRECTS = 10;

	private String mByteSourceUri;
	private HttpURLConnection mConnection;
	private InputStream mInStream;
	private byte[] mBuffer = new byte[8192];

	public DownloadHelper(String uri) throws IOException {
		mByteSourceUri = uri;
		for (int hop = 0; hop <= MAX_REDIRECTS && mByteSourceUri.toLowerCase().startsWith("http") && !isMarketURL(mByteSourceUri); hop++) {
			HttpURLConnection conn = HttpRequest.open(mByteSourceUri, null);
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (code / 100 == 3 && location != null) {
				conn.disconnect();
				mByteSourceUri = isMarketURL(location) ? location : new URL(new URL(mByteSourceUri), location).toString();
			} else if (code == HttpURLConnection.HTTP_OK) {
				mConnection = conn;
				return;
			} else {
				conn.disconnect();
				throw new IOException("HTTP " + code + " for " + mByteSourceUri);
			}
		}
		if (!isMarketURL(mByteSourceUri)) {
			throw new IOException("No download at " + mByteSourceUri);
		}
	}

	public static boolean isMarketURL(String uri) {
		String lower = uri.toLowerCase();
		return lower.startsWith("market://") || lower.startsWith("http://market.android.com/");
	}

	public String getByteSourceUri() {
		return mByteSourceUri;
	}

	public void init() throws IOException {
		if (mInStream == null) {
			mInStream = mConnection.getInputStream();
		}
	}

	public InputStream getInStream() {
		return mInStream;
	}

	public int getBytesTotal() {
		return mConnection.getContentLength();
	}

	public int getBytesAlreadyRead() {
		return 0;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public void close() throws IOException {
		if (mInStream != null) {
			mInStream.close();
		}
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}
}
