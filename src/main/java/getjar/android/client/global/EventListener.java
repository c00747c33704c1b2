/*
 * Base for handlers of event type T, whose onEvent parameter EventManager reads by reflection.
 */
package getjar.android.client.global;

import getjar.android.client.event.BaseEvent;

public abstract class EventListener <T extends BaseEvent>{
	public T mT;
	public abstract boolean onEvent(T evt);
}
