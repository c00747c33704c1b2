/*
 * Carries an event's type string, status code, status text, detail code and request ID, which
 * subclasses fill through these constructors. EventManager routes each instance by its runtime
 * class, not by this type string.
 */
package getjar.android.client.event;

public class BaseEvent {
	
	protected String mType;
	protected int mStatusCode;
	protected String mStatusText;
	protected int mStatusDetailCode;
	protected int mRequestID;

	/**
	 * Leaves type and text null and every number zero.
	 */
	public BaseEvent(){
		
	}
	public BaseEvent(String type){
		mType = type;
	}
	
	public BaseEvent(String type, int statusCode, String statusText, int statusDetailCode){
		mType = type;
		mStatusCode = statusCode;
		mStatusText = statusText;
		mStatusDetailCode = statusDetailCode;
	}
	
	/**
	 * Type stays null here until setType is called.
	 */
	public BaseEvent(int statusCode, String statusText, int statusDetailCode){
		mStatusCode = statusCode;
		mStatusText = statusText;
		mStatusDetailCode = statusDetailCode;			
	}
	
	public String getType(){
		return mType;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public void setStatusCode(int code){
		mStatusCode = code;
	}
	
	public String getStatusText() {
		return mStatusText;
	}
	
	public int getStatusDetailCode() {
		return mStatusDetailCode;
	}
	
	public void setStatusDetailCode(int code){
		mStatusDetailCode = code;
	}
	
	public void setType(String type){
		mType = type;
	}
	
	public int getRequestID(){
		return mRequestID;
	}
	
	public void setRequestID(int requestID){
		mRequestID = requestID;
	}
}
