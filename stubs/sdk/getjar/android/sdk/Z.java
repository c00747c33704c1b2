/*
 * Stand-in for the store's SDK (outside code that can't be had here): only the member the
 * client calls. zor turns a device id into an opaque, one-way token, the hex SHA-1 of the id.
 */
package getjar.android.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Z {
	public static String zor(String id) throws Exception {
		StringBuilder token = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8))) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}
}
