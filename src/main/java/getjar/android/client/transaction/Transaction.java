/*
 * Abstract base for a network request. A subclass builds and sends the request in run, which
 * returns the raw response text, and may then parse that text in processResponse, which is an
 * empty hook here. Parsed status values and the whole response object are kept in protected fields
 * that getStatusCodes and throwOnError read. A failure is stored through onError and reported once
 * onResponseComplete runs, as an ErrorEvent sent through the session's event manager.
 */
package getjar.android.client.transaction;

import android.util.Log;

import getjar.android.client.event.ErrorEvent;
import getjar.android.client.global.EventManager;
import getjar.android.client.global.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transaction {
	public static final String RESPONSE = "response";

	protected static final int SUCCESS = 200;
	protected static final String DATA = "data";
	protected static final String STATUS_TEXT = "statusText";
	protected static final String STATUS_CODE = "statusCode";
	protected static final String STATUS_DETAIL_CODE = "statusDetailCode";
	protected Error mError;
	protected static final String REQUEST_ID = "requestID";
	protected static final String BLOCKS_TAG = "blocks";
	protected static final String EVENTS_TAG = "events";

	protected int mRequestID;

	/**
	 * Each transaction takes the session singleton, and the event manager from it, when it is
	 * constructed.
	 */
	protected Session mSession = Session.getInstance();
	protected EventManager mEventManager = mSession.getEventManager();

	protected int mStatusCode;
	protected int mStatusDetailCode;
	protected String mStatusText;
	protected JSONObject mResponseObject;// if has, that is the entire object

	protected long startTime;
	protected long endTime;
	protected long roundTripTime;

	public abstract StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;

	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException,
			JSONException, NoSuchAlgorithmException {
	}

	/**
	 * Only 200 passes. Any other status, such as 404, throws with the message "Status code
	 * 404!=200".
	 */
	protected void throwOnError() throws ClientProtocolException {
		if (mStatusCode != SUCCESS) {
			throw new ClientProtocolException("Status code " + mStatusCode + "!=" + SUCCESS);
		}
	};

	public void onResponseComplete() {
		// With no stored error nothing is logged or dispatched, so a transaction without an error
		// ends silently.
		if (mError != null) {
			Log.e("OnResponseComplete", "Transaction exception in " + this.getClass().getName() + " reason: "
					+ mError.getMessage());
			mEventManager.dispatchEvent(new ErrorEvent(ErrorEvent.Exception, mError));
		}

	}

	public void onError(Error e) {
		mError = e;
	}

	/**
	 * Index 0 holds statusCode and index 1 holds statusDetailCode. A missing code stays 0, and the
	 * detail code is read only when statusCode is present.
	 */
	public int[] getStatusCodes() throws JSONException {
		int[] statusCodesArray = new int[2];
		if (mResponseObject.has(STATUS_CODE)) {
			statusCodesArray[0] = mResponseObject.getInt(STATUS_CODE);

			if (mResponseObject.has(STATUS_DETAIL_CODE)) {
				statusCodesArray[1] = mResponseObject.getInt(STATUS_DETAIL_CODE);
			}
		}
		return statusCodesArray;
	}

	protected long getDateInMilliseconds() {
		return new Date().getTime();
	}

}
