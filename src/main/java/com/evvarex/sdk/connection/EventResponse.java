/*
 * Parses the backend's reply to a sent event into an EventResponseStatus, while keeping the raw
 * body, the HTTP code and the PersistedEvent it belongs to. A non-200 code means RETRY. A 200
 * reply takes its status from the JSON "st" field.
 */
package com.evvarex.sdk.connection;

import com.evvarex.sdk.stats.utils.PersistedEvent;
import com.evvarex.sdk.utils.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventResponse {

	private EventResponseStatus status;
	private String message;
	private int httpStatus;
	private PersistedEvent persistedEvent;
	
	public EventResponse(String message, int httpStatus, PersistedEvent persistedEvent, Logger logger){
		try{
			this.message = message;
			this.httpStatus = httpStatus;
			this.persistedEvent = persistedEvent;
			
			logger.debug("EvvaRex","Backend response " + message);
		
			// The body is parsed before the code is checked. An unparseable body, even with a
			// non-200 code, therefore leaves status null, as do a missing "st" or an unknown
			// value. Callers must expect getStatus to return null.
			JSONTokener tokener = new JSONTokener(this.message);
			
			JSONObject json = new JSONObject(tokener);
			
			if(this.httpStatus == HttpStatus.SC_OK){
				String st = json.getString("st");
				if(st.equals("OK")){
					this.status = EventResponseStatus.OK;
				}else if(st.equals("FAIL")){
					this.status = EventResponseStatus.FAIL;
				}else if(st.equals("RETRY")){
					this.status = EventResponseStatus.RETRY;
				}else{
					logger.error("EvvaRex","El status deberia ser OK, FAIL o RETRY, y es: " + st);
				}
			}else{
				this.status = EventResponseStatus.RETRY;
			}
			
			
			
			if(json.has("msg"))
				json.getString("msg");
			
		}catch(JSONException e){
			logger.error("EvvaRex","Error parseando el JSON: " + e.getMessage());
		}
	}

	public PersistedEvent getPersistedEvent() {
		return persistedEvent;
	}

	public EventResponseStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
	
	public int getHttpStatus() {
		return httpStatus;
	}
	
	
	
	
}
