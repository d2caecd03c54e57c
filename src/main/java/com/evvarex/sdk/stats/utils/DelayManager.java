/*
 * Loads retry delays from a properties resource once, in a lazily created singleton, and chooses
 * the delay for a persisted event from its attempt count.
 */
package com.evvarex.sdk.stats.utils;

import java.io.InputStream;
import java.util.Properties;

public class DelayManager {
	
	protected final static String DELAY_PROPERTIES_FILENAME  = "res/raw/delay.properties";
    private Properties config;
	
	public static DelayManager getInstance() {
		return SingletonHelper.fInstance;
	}
	
	private static class SingletonHelper {
		final static DelayManager fInstance = new DelayManager();
	}
	
	/**
	 * If the resource is missing or unreadable, this throws IllegalStateException while
	 * SingletonHelper initializes, so getInstance fails instead of returning.
	 */
	protected DelayManager() throws IllegalStateException{
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(DELAY_PROPERTIES_FILENAME)) {

            // load a properties file
            config = new Properties();
            config.load(in);
        } catch (Exception ex) {
            String msg = "Error reading delay configuration: " + ex.getMessage();
            throw new IllegalStateException(msg, ex);
        }
	}
	
	public Integer getDelay(PersistedEvent event){
		Integer retorno = 0;
		String[] delay = config.getProperty("retry_period").split(",");
		// Attempt 0 gives 1. Attempt n takes the nth retry_period entry, so attempt 1 reads the
		// first entry. Past the end of the list, Activation events get last_activation_delay and
		// every other event gets 0.
		int attempt = event.getAttempt()-1;
		if (attempt == -1){
			retorno = 1;
		}else if (delay != null){
			if (delay.length > attempt){
				retorno = Integer.parseInt(delay[attempt]);
			}else if (event.getClassName().equals("Activation")){
				retorno = Integer.parseInt(config.getProperty("last_activation_delay"));
			}
		}
		return retorno;
	}
}
