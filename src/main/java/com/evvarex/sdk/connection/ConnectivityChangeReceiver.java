/*
 * Receives connectivity broadcasts, maps the active network to a ConnectionStatus and reports it
 * to both EventSender and DownloaderRequester. Wifi maps to WIFI, mobile to _3G, and no active
 * network to DISCONNECTED. Any other network type leaves both unchanged.
 */
package com.evvarex.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvarex.sdk.media.ConnectionStatus;
import com.evvarex.sdk.utils.Logger;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.getInstance(context).debug("EvvaRex", "Connection status change");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		EventSender eventSender = EventSender.getInstance(context);
		DownloaderRequester downloaderRequester = DownloaderRequester.getInstance(context);
		
		// getActiveNetworkInfo returns null when there is no default network, which is the
		// DISCONNECTED case below.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork != null){
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
				eventSender.changeActualConnection(ConnectionStatus.WIFI);
				downloaderRequester.changeActualConnection(ConnectionStatus.WIFI);
			}
			if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
				eventSender.changeActualConnection(ConnectionStatus._3G);
				downloaderRequester.changeActualConnection(ConnectionStatus._3G);
			}			
		}else{
			downloaderRequester.changeActualConnection(ConnectionStatus.DISCONNECTED);
			eventSender.changeActualConnection(ConnectionStatus.DISCONNECTED);
		}
	}

}
