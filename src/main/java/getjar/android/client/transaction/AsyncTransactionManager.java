/*
 * Runs one Transaction on a background thread. It stamps the start and end times around run(),
 * passes the result to processResponse(), and sleeps and retries whenever any step throws. Each
 * failure is reported through onError(). When the attempts are over, onPostExecute() calls
 * onResponseComplete() on the UI thread. The retry counter and the held transaction belong to each
 * instance, so each task object serves one transaction.
 */
package getjar.android.client.transaction;

import android.os.AsyncTask;

import getjar.android.client.global.Constants;
import getjar.android.client.global.Logger;

public class AsyncTransactionManager extends AsyncTask<Transaction, Void, Boolean>
{	
	private Transaction mTransaction;
	/**
	 * Counts the attempts left, and the first attempt uses one of them, so the total number of
	 * attempts equals RETRY. For example, with 3, the first failure leaves 2, and two more failed
	 * retries reach 0 and end the loop.
	 */
	private int mRetryTransaction=Constants.RETRY;
	private int mTimeToWait=Constants.WAITTIME;
	Logger log = new Logger(this);

    @Override
    protected Boolean doInBackground(Transaction... params) {
    	
    	if (params != null && params.length>0) {
    		mTransaction = params[0];
    		
    		try
            {
            	mTransaction.startTime = mTransaction.getDateInMilliseconds();
            	StringBuffer response = mTransaction.run();
            	mTransaction.endTime = mTransaction.getDateInMilliseconds();
            	// The round-trip time covers run() alone; processResponse() is called after
            	// endTime is taken, so it is not measured.
            	mTransaction.roundTripTime = mTransaction.endTime - mTransaction.startTime;
            	mTransaction.processResponse(response);
            }
            catch (Exception e)
            {
            	mTransaction.onError(new Error(e));
            	// Each retry repeats the same timing, run and process sequence. Setting the
            	// counter to zero on success is the only way to leave the loop early.
            	mRetryTransaction--;
            	while (mRetryTransaction>0) {
            		try {
            			e.printStackTrace();
                		log.error("Exception:" + e.getMessage());
                		log.error("Exception caught sleep for " + mTimeToWait/1000 + "second and retry");
                		Thread.sleep(mTimeToWait);
                		log.debug("Another try...");
                		
                		mTransaction.startTime = mTransaction.getDateInMilliseconds();
                    	StringBuffer response = mTransaction.run();
                    	mTransaction.endTime = mTransaction.getDateInMilliseconds();
                    	mTransaction.roundTripTime = mTransaction.endTime - mTransaction.startTime;
                    	mTransaction.processResponse(response);
                    	mRetryTransaction = 0;		// make it 0 to stop the retry
                	} catch (Exception ee) {
                		mTransaction.onError(new Error(ee));
                    	mRetryTransaction--;
                	}
            	}
            }	
    	}
        // Returns true whether or not any attempt succeeded; callers learn of failures only
        // through onError() and mError.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	mTransaction.onResponseComplete();
    }
}
