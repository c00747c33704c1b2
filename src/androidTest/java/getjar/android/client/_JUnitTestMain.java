package getjar.android.client;

import android.test.suitebuilder.TestSuiteBuilder;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * TestSuite designed to run through all testing code that is included here.
 * 
 */
public class _JUnitTestMain extends TestSuite 
{
	public static Test suite() 
	{
        return new TestSuiteBuilder( _JUnitTestMain.class ).includeAllPackagesUnderHere().build();
    }
}
