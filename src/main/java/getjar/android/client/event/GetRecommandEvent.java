/*
 * Event with a null type and no payload, matched by class alone.
 */
package getjar.android.client.event;

public class GetRecommandEvent extends BaseEvent {
	public GetRecommandEvent()
	{
		super(null);
	}
}
