/*
 * Holds a recommended app's name, description, icon URL and page URL, fixed at construction and
 * exposed only through getters.
 */
package getjar.android.client.data;

public class RecommandApp {
	private String mAppName;
	private String mAppDesc;
	private String mIconUrl;
	private String mPageUrl;
	
	/**
	 * Arguments are stored exactly as given, with no null or format checks.
	 */
	public RecommandApp(String name, String desc, String iconUrl, String pageUrl) {
		mAppName = name;
		mAppDesc = desc;
		mIconUrl = iconUrl;
		mPageUrl = pageUrl;
	}
	
	public String getName() {
		return mAppName;
	}
	
	public String getDesc() {
		return mAppDesc;
	}
	
	public String getIcon() {
		return mIconUrl;
	}
	
	public String getPage() {
		return mPageUrl;
	}
}
