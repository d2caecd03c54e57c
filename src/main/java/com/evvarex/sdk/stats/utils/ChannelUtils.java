/*
 * Joins a channel array into one string separated by ", ".
 */
package com.evvarex.sdk.stats.utils;

public class ChannelUtils {
	
	public static String getChannelString(String[] channels){
		String retorno = "";
		// A null or empty array returns "".
		if (channels != null && channels.length > 0){
			for (String channel : channels){
				if (!retorno.equals("")){
					retorno += ", ";
				}
				retorno += channel;
			}
		}
		return retorno;
	}
}
