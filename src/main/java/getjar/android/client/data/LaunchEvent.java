/*
 * Extends Event with a usage time that callers set and read back.
 */
package getjar.android.client.data;

public class LaunchEvent extends Event {
	private long usageTime;
	
	public void setUsageTime(long time) {
		usageTime = time;
	}
	
	public long getUsageTime() {
		return usageTime;
	}
}
