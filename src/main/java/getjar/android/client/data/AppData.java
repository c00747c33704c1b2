package getjar.android.client.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of an installed (or uninstalled) app, as kept in DBAdapterAppData.
 */
public class AppData {
	public enum AppStatus { INSTALLED, UNINSTALLED }

	private String mPackageName;
	private AppStatus mStatus;
	private Integer mVersionCode;
	private String mVersionName;
	private String mTargetSdkVer;
	private int mFlags;
	private String mAppName;
	private byte[] mIcon;
	int mLaunchCount;

	public AppData(String packageName, AppStatus status, int versionCode, String versionName, String targetSdkVer,
			int flags, String appName, byte[] icon) {
		mPackageName = packageName;
		mStatus = status;
		mVersionCode = versionCode;
		mVersionName = versionName;
		mTargetSdkVer = targetSdkVer;
		mFlags = flags;
		mAppName = appName;
		mIcon = icon;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public AppStatus getStatus() {
		return mStatus;
	}

	public void setStatus(AppStatus status) {
		mStatus = status;
	}

	public Integer getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getTargetSDKVer() {
		return mTargetSdkVer;
	}

	public int getFlags() {
		return mFlags;
	}

	public String getAppName() {
		return mAppName;
	}

	public int getLaunchCount() {
		return mLaunchCount;
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("packageName", mPackageName);
		json.put("status", mStatus.name());
		json.put("versionCode", mVersionCode);
		json.put("versionName", mVersionName);
		json.put("targetSdkVer", mTargetSdkVer);
		json.put("flags", mFlags);
		json.put("appName", mAppName);
		json.put("launchCount", mLaunchCount);
		return json;
	}
}
