/*
 * Routes events to listeners keyed by event class. addEventListener reads each listener's onEvent
 * parameter type by reflection and files the listener under it. dispatchEvent, called directly or
 * posted through the Handler, then calls every listener filed under the event's exact runtime
 * class.
 */
package getjar.android.client.global;

import android.os.Handler;

import getjar.android.client.event.BaseEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventManager {
	private Handler mHandler;
	private HashMap<Class<BaseEvent>, List<EventListener<BaseEvent>>> mEventMap = new HashMap<Class<BaseEvent>, List<EventListener<BaseEvent>>>();

	public EventManager(Handler handler) {
		mHandler = handler;
	}
	
	// Finds the concrete event type from the listener's onEvent parameter; null if none.
	@SuppressWarnings("unchecked")
	private Class getEventType(EventListener<BaseEvent> listener) {
		Class clazz = null;

		try {
			Class listenerClass = listener.getClass();
		
			Method[] methods = listenerClass.getMethods();
			
			for (Method m : methods) {
				if (m.getName().equals("onEvent")) {
					Class<?>[] classes = m.getParameterTypes();
					
					// A listener typed with a concrete event has both onEvent(ThatEvent) and a
					// bridge onEvent(BaseEvent) the language adds. Skipping BaseEvent picks the
					// concrete one, while a BaseEvent-typed listener yields null.
					if(classes[0] != BaseEvent.class) {
						clazz = classes[0];
						break;
					}
				}
			}
			
			
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return clazz;
	}

	@SuppressWarnings("unchecked")
	public void addEventListener(EventListener listener) {
		List<EventListener<BaseEvent>> listeners;

		Class clazz = getEventType(listener);
		
		listeners = mEventMap.get(clazz);

		if (listeners == null) {
			listeners = new ArrayList<EventListener<BaseEvent>>();
			// Listeners without a concrete type land under a null key, which dispatchEvent never
			// looks up.
			mEventMap.put(clazz, listeners);
		}
		
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void removeEventListener(EventListener listener) {
		List<EventListener<BaseEvent>> listeners;

		Class clazz = getEventType(listener);
		
		listeners = mEventMap.get(clazz);
		
		if(listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void dispatchEventOnUiThread(final BaseEvent event) {
		// Returns at once; the dispatch runs later on the Handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchEvent(event);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void dispatchEvent(BaseEvent event) {
		Class clazz = event.getClass();
		
		
		// Exact-class lookup: a listener filed under PushDataEvent receives no subclass of it.
		List<EventListener<BaseEvent>> listeners = mEventMap.get(clazz);

		if (listeners != null) {
			// A copy, so a listener may add or remove listeners for this type inside onEvent.
			for (EventListener<BaseEvent> listener : new ArrayList<EventListener<BaseEvent>>(listeners)) {
				// The boolean result is ignored, so every listener in the copy is called.
				listener.onEvent(event);
			}
		}
	}
}
