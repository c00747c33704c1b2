/*
 * Runs a transaction off the calling thread: a subclass supplies run(), and execute() hands the
 * transaction to a new AsyncTransactionManager on the shared pool executor.
 */
package getjar.android.client.transaction;

import android.os.AsyncTask;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

public abstract class AsyncTransaction extends Transaction 
{

	public AsyncTransaction()
	{
	}
	
	abstract public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;
	
	public void execute()
	{
		AsyncTransactionManager t = new AsyncTransactionManager();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}
	
}
