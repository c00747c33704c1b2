package getjar.android.client.data;

/**
 * An app event (install, open) waiting to be reported; its time is the moment it is made.
 */
public class Event {
	public enum EventTypes { INSTALL, OPEN }

	long mId;
	long mEventTime = System.currentTimeMillis();
	private String mPackageName;
	private EventTypes mEventType;

	public long getId() {
		return mId;
	}

	public long getEventTime() {
		return mEventTime;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public EventTypes getEventType() {
		return mEventType;
	}

	public void setEventType(EventTypes eventType) {
		mEventType = eventType;
	}
}
