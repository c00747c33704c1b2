package getjar.android.client.global;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * HTTP requests to the store's servers. Failures are logged and answer null; nothing throws.
 */
public class HttpRequest {
	private static final int TIMEOUT_MILLS = 30000;

	private HttpRequest() {}

	/** Opens a connection with the client's timeouts, sending the user agent when there is one. */
	public static HttpURLConnection open(String url, String userAgent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLS);
		conn.setReadTimeout(TIMEOUT_MILLS);
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** @return the body of a GET answered 200, or null */
	private static byte[] get(String url, String userAgent) {
		try {
			HttpURLConnection conn = open(url, userAgent);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.sLog("HTTP " + conn.getResponseCode() + " for " + url);
					return null;
				}
				return read(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			Logger.sLog(t);
			return null;
		}
	}

	/** @return the HTTP status code of a GET to the url, as text, or null when no request could be made */
	public static StringBuffer sendRequest(String url, String userAgent, Object options) {
		try {
			HttpURLConnection conn = open(url, userAgent);
			try {
				return new StringBuffer(Integer.toString(conn.getResponseCode()));
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			Logger.sLog(t);
			return null;
		}
	}

	/** @return the answer parsed as an XML document, or null */
	public static Document getMessage(String url, String userAgent, Object options) {
		byte[] body = get(url, userAgent);
		if (body == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Throwable t) {
			Logger.sLog(t);
			return null;
		}
	}

	/** @return the answer's body, or null */
	public static StringBuffer JsonRequest(String url, String userAgent, Object options) {
		byte[] body = get(url, userAgent);
		return (body == null) ? null : new StringBuffer(new String(body));
	}

	private static File getBitmapFile(String url) {
		String name = url.replace("/", "").replace(".", "").replace(":", "");
		return new File(Environment.getExternalStorageDirectory(), Constants.PICON_LOCATION + name + ".png");
	}

	public static boolean hasBitmap(String url) {
		return getBitmapFile(url).exists();
	}

	/** Saves the image under the picons folder. @return the saved file's path, or null */
	public static StringBuffer ImageDownloadRequest(String url) {
		byte[] body = get(url, Session.USER_AGENT);
		if (body == null) {
			return null;
		}
		File file = getBitmapFile(url);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return new StringBuffer(file.getAbsolutePath());
		} catch (Throwable t) {
			Logger.sLog(t);
			return null;
		}
	}

	/** Posts the file as multipart/form-data. @return the answer's body, or null */
	public static StringBuffer FileUploadRequest(String uploadUrl, String filePath) {
		String boundary = UUID.randomUUID().toString();
		File file = new File(filePath);
		try {
			HttpURLConnection conn = open(uploadUrl, Session.USER_AGENT);
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
				out.write(read(new FileInputStream(file)));
				out.write(("\r\n--" + boundary + "--\r\n").getBytes());
				out.close();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.sLog("HTTP " + conn.getResponseCode() + " for " + uploadUrl);
					return null;
				}
				return new StringBuffer(new String(read(conn.getInputStream())));
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			Logger.sLog(t);
			return null;
		}
	}
}
