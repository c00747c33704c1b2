/*
 * Event with a null type that carries the NotificationMsg list passed in, returning that same list
 * reference.
 */
package getjar.android.client.event;

import getjar.android.client.NotificationMsg;

import java.util.List;

public class PullMessagesEvent extends BaseEvent {
	private List<NotificationMsg> messages;
	
	public PullMessagesEvent(List<NotificationMsg> msgs) {
		super(null);
		messages = msgs;
	}
	
	public List<NotificationMsg> getMessages() {
		return messages;
	}

}
