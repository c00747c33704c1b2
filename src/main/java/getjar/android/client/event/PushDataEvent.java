/*
 * Payload-free event with a null type, told apart only by its class.
 */
package getjar.android.client.event;

public class PushDataEvent extends BaseEvent {

	public PushDataEvent() {
		super(null);
	}

	
}
