/*
 * Holds the base server URL as a single public constant.
 */
package getjar.android.client.global;

public class TargetURL {
	// Production URL
	public static final String URL = "http://client.example/";
}
