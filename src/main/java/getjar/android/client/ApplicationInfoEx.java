package getjar.android.client;

import android.content.pm.ApplicationInfo;

/**
 * Reads ApplicationInfo fields that older platforms may lack.
 */
public class ApplicationInfoEx {
	private ApplicationInfoEx() {}

	/**
	 * @return the app's target SDK version, or null where the platform has no such field
	 */
	public static Integer getTargetSdkVersion(ApplicationInfo info) throws IllegalArgumentException, IllegalAccessException {
		try {
			return ApplicationInfo.class.getField("targetSdkVersion").getInt(info);
		} catch (NoSuchFieldException nsfe) {
			return null;
		}
	}
}
