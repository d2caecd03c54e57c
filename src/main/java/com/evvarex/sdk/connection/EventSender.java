/*
 * Sends stored events to a server over HTTP, or keeps them for later when the device is offline. A
 * single shared instance reads the active network type once when it is built; after that,
 * changeActualConnection is the only way the connection state changes. sendEvent either saves the
 * event through the persistence layer, or records its UUID as in flight and starts a background
 * task. The task posts the event JSON and then, on the main thread, deletes or re-saves the event
 * and drops its UUID from the in-flight list.
 */
package com.evvarex.sdk.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import com.evvarex.sdk.media.ConnectionStatus;
import com.evvarex.sdk.stats.PersistenceEventLayer;
import com.evvarex.sdk.stats.utils.PersistedEvent;
import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.Logger;
import com.evvarex.sdk.utils.NotificationTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class EventSender extends Service {

	/**
	 * Set by the first getInstance call; later calls return it and ignore the context they pass.
	 */
	private static EventSender instance = null;

	private Context context;
	private Logger logger;

	private ConnectionStatus connectionStatus;

	/**
	 * UUIDs of events whose request has not yet finished. sendEvent skips an event already listed,
	 * so the same event never has two requests running at once. onPostExecute removes the UUID for
	 * every non-null result.
	 */
	private List<String> onFlyEvents;

	public static EventSender getInstance(Context ctx) {
		if (instance == null) {
			instance = new EventSender(ctx);
		}
		return instance;
	}

	private EventSender(Context ctx) {
		this.context = ctx;
		this.logger = Logger.getInstance(ctx);
		this.onFlyEvents = new ArrayList<String>();

		ConnectivityManager connMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network. A network that is neither Wi-Fi nor
		// mobile leaves connectionStatus null, and sendEvent then takes the sending branch.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				this.connectionStatus = ConnectionStatus.WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				this.connectionStatus = ConnectionStatus._3G;
			}
		} else {
			this.connectionStatus = ConnectionStatus.DISCONNECTED;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void sendEvent(PersistedEvent persistedEvent) {
		if (connectionStatus == ConnectionStatus.DISCONNECTED) {
			logger.debug("EvvaRex", "No hay conexión, guardamos el evento");
			// Si no tenemos conexión, guardamos el evento
			PersistenceEventLayer.instance(context).saveEvent(persistedEvent);
		} else {
			// The UUID is added before the task starts, so a second call made while the first
			// request runs falls through here and does nothing.
			if (!onFlyEvents.contains(persistedEvent.getUuid())) {
				logger.debug("EvvaRex", "Enviando evento a la cola");
				onFlyEvents.add(persistedEvent.getUuid());
				new EventSenderTask().execute(persistedEvent);
			}

		}
	}

	public void changeActualConnection(ConnectionStatus actualConnection) {
		this.connectionStatus = actualConnection;
	}

	protected class EventSenderTask extends
			AsyncTask<PersistedEvent, Void, EventResponse> {

		@Override
		protected EventResponse doInBackground(PersistedEvent... params) {
			EventResponse responseData = null;

			Config config = new Config(context);

			// Only the first event is sent
			if (params.length > 0) {
				PersistedEvent event = params[0];
				String eventType = event.getClassName();
				// The endpoint is picked by the lower-cased class name, e.g. class "Click" asks
				// the config for getEventsUrl("click").
				String eventUrl = config.getEventsUrl(eventType.toLowerCase());
				responseData = postData(eventUrl, event.getEventJson(), event);
			}

			return responseData;
		}

		public EventResponse postData(final String url, final String requestData,
				final PersistedEvent event) {
			HttpClient httpclient;
			HttpPost httpost;
			try {
				httpclient = HttpClientUtil.getNewHttpClient();
				httpost = new HttpPost(url);

				final StringEntity se = new StringEntity(requestData);

				httpost.setEntity(se);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				HttpResponse response = httpclient.execute(httpost);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();

				// Each line read is followed by "\n", the last one included, so the body passed on
				// ends with a newline.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				return new EventResponse(builder.toString(), response
						.getStatusLine().getStatusCode(), event, logger);
			} catch (IOException e) {
				logger.error("EvvaRex",
						"Error enviando peticion: " + e.getMessage());
			}
			// Reached only after an IOException. The result is a made-up 503 with a RETRY body, so
			// onPostExecute neither counts an attempt nor deletes the event, and the event is
			// saved again.
			return new EventResponse("{\"st\":\"RETRY\"}", HttpStatus.SC_SERVICE_UNAVAILABLE, event, logger);
		}

		@Override
		protected void onPostExecute(EventResponse response) {
			// The response is null only when doInBackground was given no events.
			if (response != null) {
				PersistedEvent persistedEvent = response.getPersistedEvent();
				NotificationTest
						.sendNotification(context, "Response: " + response.getMessage()
								+ "\n Event: " + persistedEvent.toJSON());
				if (response.getHttpStatus() != HttpStatus.SC_SERVICE_UNAVAILABLE) {
					// The attempt time is recorded as Unix seconds cast to int. 503 results,
					// network failures included, add no attempt.
					persistedEvent.addAttempt((int) (System.currentTimeMillis() / 1000L));
				}
				logger.debug("EvvaRex", "Response " + String.valueOf(response.getStatus()));
				logger.debug("EvvaRex", "Message " + response.getMessage());
				logger.debug("EvvaRex", "HttpStatus "
						+ String.valueOf(response.getHttpStatus()));
				// Only HTTP 200 with a status of OK or FAIL deletes the stored event. Every other
				// outcome, an unreadable answer included, saves it again.
				if (response.getHttpStatus() == HttpStatus.SC_OK && response.getStatus() != null
						&& response.getStatus() != EventResponseStatus.RETRY) {
					logger.debug("EvvaRex", "Todo bien, borramos evento");
					if (onFlyEvents.contains(persistedEvent.getUuid())) {
						onFlyEvents.remove(persistedEvent.getUuid());
					}
					PersistenceEventLayer.instance(context).deletePersistedEvent(
							persistedEvent.getUuid());

				} else {
					if (onFlyEvents.contains(persistedEvent.getUuid())) {
						onFlyEvents.remove(persistedEvent.getUuid());
					}
					PersistenceEventLayer.instance(context).saveEvent(persistedEvent);
					logger.debug("EvvaRex",
							"Algo ha ido mal, guardamos evento de nuevo");
				}
			}
		}
	}

}
