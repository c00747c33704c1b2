/*
 * Event carrying an Error object under a caller-given type; the two constants supply type strings
 * for exceptions and IO errors.
 */
package getjar.android.client.event;

public class ErrorEvent extends BaseEvent{
	private Error mError;
	public static final String Exception = "exception";
	public static final String IOErrorEvent = "IOError";
	
	public ErrorEvent(String type, Error error){
		super(type);
		mError = error;
	}
	
	
	public Error getError(){
		return mError;
	}
	
}
