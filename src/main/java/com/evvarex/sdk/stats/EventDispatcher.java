/*
 * Turns stats events into PersistedEvent records and passes them to the EventSender singleton. The
 * dispatcher is itself a lazily created singleton that keeps the first Context it is given.
 */
package com.evvarex.sdk.stats;

import android.content.Context;

import com.evvarex.sdk.connection.EventSender;
import com.evvarex.sdk.stats.entities.Event;
import com.evvarex.sdk.stats.utils.PersistedEvent;
import com.evvarex.sdk.utils.Logger;

public class EventDispatcher {

	private static EventDispatcher instance = null;

	private Context context;

	private Logger logger;

	public static EventDispatcher instance(Context ctx) {
		if (instance == null) {
			instance = new EventDispatcher(ctx);
		}
		return instance;
	}

	private EventDispatcher(Context ctx) {
		context = ctx;
		logger = Logger.getInstance(ctx);
	}

	public void send(Event event) {
		// The timestamp is in whole seconds: 1700000000123 ms divided by 1000L gives 1700000000.
		// The simple class name records the event's concrete type.
		PersistedEvent persistibleEvent = new PersistedEvent(event.getUuid(), event.toJSON(),
				System.currentTimeMillis() / 1000L, 0, event.getClass().getSimpleName());
		send(persistibleEvent);
	}

	public void send(PersistedEvent persistible) {

		logger.debug("EvvaRex", "Enviando evento");

		final EventSender eventSender = EventSender.getInstance(context);

		eventSender.sendEvent(persistible);

	}

}
