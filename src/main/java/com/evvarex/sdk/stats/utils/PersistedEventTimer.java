/*
 * On each run, loads every stored event, resends those whose delay since the last attempt has
 * passed, and deletes those whose delay comes back as 0 or less. DelayManager's delays are treated
 * as milliseconds and cut to whole seconds to match the stored timestamps.
 */
package com.evvarex.sdk.stats.utils;

import android.content.Context;

import com.evvarex.sdk.connection.EventSender;
import com.evvarex.sdk.stats.PersistenceEventLayer;
import com.evvarex.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.TimerTask;

public class PersistedEventTimer extends TimerTask{
	
	private Context context;
	private Logger logger;
	
	public PersistedEventTimer(Context context){
		this.context = context;
		logger = Logger.getInstance(context);
	}

	@Override
	public void run() {
		ArrayList<PersistedEvent> eventList = PersistenceEventLayer.instance(context).loadPersistedEvents();
		logger.debug("EvvaRex", "Hay " + String.valueOf(eventList.size()) + " eventos almacenados en fichero ");
		for (PersistedEvent persistedEvent : eventList){
			long lastAttemptTimestamp = persistedEvent.getTimestamp();
			int nextDelay = DelayManager.getInstance().getDelay(persistedEvent);
			// A delay of 0 means no retry is left for this event.
			if (nextDelay > 0){
				long currentTimestamp = System.currentTimeMillis()/1000;
				logger.debug("EvvaRex", "CurrentTimestamp " + String.valueOf(currentTimestamp));
				logger.debug("EvvaRex", "LastAttemptTimestamp " + String.valueOf(lastAttemptTimestamp));
				logger.debug("EvvaRex", "Next delay " + String.valueOf(nextDelay/1000));
				logger.debug("EvvaRex", "Next try at " + String.valueOf((nextDelay/1000) + lastAttemptTimestamp));
				// Integer division drops any part of a second: an event on attempt 0 gets delay 1,
				// which becomes 0 seconds, so it is sent on the first run at or after its stored
				// timestamp.
				if (currentTimestamp >= ((nextDelay/1000) + lastAttemptTimestamp)){
					logger.debug("EvvaRex", "Se tiene que enviar ahora el evento " + persistedEvent.getUuid() );
					EventSender.getInstance(context).sendEvent(persistedEvent);
				}else{
					// The remaining wait is turned back into milliseconds, and is used only for
					// the log line.
					long dif = (((nextDelay/1000) + lastAttemptTimestamp) - currentTimestamp)*1000;
					logger.debug("EvvaRex", "No se tiene que enviar el evento " + persistedEvent.getUuid() +", se enviará en " + String.valueOf(dif));
				}
			}else{
				logger.debug("EvvaRex", "Borrar evento " + persistedEvent.getUuid() + ", se ha pasado de intentos");
				PersistenceEventLayer.instance(context).deletePersistedEvent(persistedEvent.getUuid());
			}
		}
	}
}
