/*
 * Handles Wi-Fi network-state broadcasts and drives the login flow through MainService's static
 * flags connected, authenticated, reconnecting, status and wifiState. The first CONNECTED
 * broadcast on the network named by strNetworkName may force one reconnect. On the following
 * connect, it records the MAC address, restarts AuthenticateTask and schedules a repeating alarm.
 * A DISCONNECTED broadcast may reconnect to that network, and it cancels the task, alarm and
 * notification. wifiState is stored after each broadcast, so onDisconnected compares with the
 * previous one.
 */
package com.lanvelin.automosmetrowifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;

public final class WifiReceiver extends BroadcastReceiver {
	private static String logTag = "WifiReceiver";
	/**
	 * Set by each constructor call; the static handlers use the service of the latest receiver.
	 */
	private static MainService service;
	/**
	 * When true, every network matches the target and reconnect picks the highest-priority config.
	 */
	private static boolean ignoreSsid = false;
	
    public WifiReceiver(MainService service) {
		super();
		WifiReceiver.service = service;
	}
    
    private static void onDisconnected(Context context, DetailedState detailedState) {
    	// Repeated disconnect broadcasts act only once, on the change from another state.
    	if (MainService.wifiState == State.DISCONNECTED) {
    		// already disconnected
    		return;
    	}
    	
    	// Reconnecting is tried only in the fully disconnected state, and only when no forced
    	// reconnect has just been made and none is in progress. A successful call sets
    	// reconnecting, so the next connect does not reconnect again.
    	if (detailedState.equals(DetailedState.DISCONNECTED)) {
    		boolean reconnected = false;
    		
    		if (!MainService.authenticated && !MainService.reconnecting) {
    			reconnected = reconnect(context, false);
    			
    			if (reconnected) {
    				MainService.reconnecting = true;
    			}
    		}
    		
    		if (!reconnected) {
    			MainService.reconnecting = false;
    		}
    	}
    	
    	if (!MainService.connected) {
    		return;
    	}
    	
    	MainService.connected = false;
    	
    	if (MainService.status == ConnectionStatus.StatusNone) {
    		return;
    	}
    	
    	MainService.status = ConnectionStatus.StatusNone;

        service.postTask.cancel(true);
    	service.cancelAlarm();
    	MainService.cancelNotification();
    }
    
    /**
     * Switches Wi-Fi to the target config and returns true, or returns false below API 17, with no
     * configs or with no match. The last matching config is the target, and the first config with
     * the strictly highest priority is tracked as well. An unforced call also needs the target's
     * priority to equal the highest: with a target of 3 and another network of 5, only a forced
     * call proceeds.
     */
    private static boolean reconnect(Context context, boolean forced) {
        int preferredNetPrio = -1;
        int highestNetPrio = -1;
        WifiConfiguration targetConfig = null;
        WifiConfiguration highestConfig = null;
        
        // reconnecting is only needed on API 17 and later
    	if (Build.VERSION.SDK_INT < 17) {
    		return false;
    	}
    	
        // Configured SSIDs are stored in double quotes, so the name is quoted before comparing.
        String strSsid = "\"" + context.getResources().getString(R.string.strNetworkName) + "\"";
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> netConfigs = wifiManager.getConfiguredNetworks();
        
        if (netConfigs == null) {
        	return false;
        }
        
        for (WifiConfiguration conf : netConfigs) {
            if (ignoreSsid || ((conf.SSID != null) && conf.SSID.equals(strSsid))) {
                // The last matching config wins.
                preferredNetPrio = conf.priority;
                targetConfig = conf;
            }
            
            if (conf.priority > highestNetPrio) {
                highestNetPrio = conf.priority;
                highestConfig = conf;
            }
        }
        
        if (ignoreSsid) {
        	preferredNetPrio = highestNetPrio;
        	targetConfig = highestConfig;
        }
        
        // -1 means no matching network was found; a match with priority 0 is accepted.
        if (preferredNetPrio == -1) {
        	// network not found
        	return false;
        }
        
        if (preferredNetPrio != highestNetPrio && !forced) {
        	// disconnected from another network
        	return false;
        }
        
        wifiManager.disconnect();
        // enableNetwork with true disables the other configs, so reconnect joins the target.
        wifiManager.enableNetwork(targetConfig.networkId, true);
        wifiManager.reconnect();
        
        return true;
    }
    
	@Override
	public final void onReceive(Context context, Intent intent) {
		NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		State wifiState = netInfo.getState();
		DetailedState detailedState = netInfo.getDetailedState();

    	try {
    		switch (wifiState) {
	            case CONNECTED:
	            	boolean reconnected = false;
	            	
	            	// Only the first CONNECTED broadcast after a disconnect is handled.
	            	if (MainService.connected) {
	            		break;
	            	}
	            	
	            	MainService.connected = true;
	            	
	        	    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        	    
	        	    String currentSsid = wifiInfo.getSSID();
                    // Strips one leading and one trailing quote, turning "Net" into Net.
                    currentSsid = currentSsid.replaceFirst("^\"","");
                    currentSsid = currentSsid.replaceFirst("\"$","");
                    
	        	    if (ignoreSsid || currentSsid.equals(context.getResources().getString(R.string.strNetworkName))) {
		        	    // On the first connect, a successful forced reconnect sets authenticated.
		        	    // The disconnect it causes then skips reconnecting, and the next connect
		        	    // arrives here without reconnecting, clears both flags and authenticates.
		        	    if (!MainService.authenticated && !MainService.reconnecting) {
		        	    	reconnected = reconnect(context, true);
		        	    	if (reconnected) {
		        	    		MainService.authenticated = true;
		        	    	}
		        	    }
		        	    
	        	        if (!reconnected) {
	        	        	MainService.authenticated = false;
	        	        	MainService.reconnecting = false;
	        	        	
	        	        	// For example, a:1b:2c becomes 0a1b2c after the single-digit parts are
	        	        	// padded, then 0a-1b-2c below.
	        	        	String address = wifiInfo.getMacAddress().toLowerCase(Locale.US);
	        	        	
	        	        	if (address.contains(":")) {
	        	        		String[] parts = address.split(":");
	        	        		address = "";
	        	        		
	        	        		for (int i = 0; i != parts.length; ++i) {
	        	        			address += (parts[i].length() == 1 ? "0" + parts[i] : parts[i]);
	        	        		}
	        	        	}
	        	        	
	        	        	// format the address as dash-separated byte pairs
	        	        	String dashedAddress = "";
	        	        	
	        	        	for (int i = 0; i < address.length(); ++i) {
	        	        		if ((i % 2 == 0) && (i != 0)) {
	        	        			dashedAddress += "-";
	        	        		}
	        	        		
	        	        		dashedAddress += address.charAt(i);
	        	        	}
	        	        	
	        	        	MainService.macAddress = dashedAddress;
	        	        	
	        	    		// An AsyncTask runs only once per instance, so the previous task is
	        	    		// cancelled and a new one is started.
	        	    		service.postTask.cancel(true);
	        	    		service.postTask = new AuthenticateTask(service);
	        	    		service.postTask.execute();
	        	    		
	        	    		// schedule repeating alarm
	        	    		if (MainService.running && MainService.connected) {
	        	    			long triggerAt = SystemClock.elapsedRealtime() + 15000L;
	        	    			PendingIntent alarmIntent = PendingIntent.getBroadcast(service, 1337,
	        	    					new Intent("com.example.automosmetrowifi.ALARM"), PendingIntent.FLAG_UPDATE_CURRENT);
	        	    			AlarmManager alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
	        	    			// Cancelling the matching PendingIntent first leaves a single
	        	    			// schedule: the first trigger 15 s from now, then one every 15 s,
	        	    			// waking the device.
	        	    			alarmManager.cancel(alarmIntent);
	        	    			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, 15000L, alarmIntent);
	        	    		}
	        	        }
	        	    }
	        	    
	            	break;
	            	
	            case DISCONNECTED:
	            	onDisconnected(context, detailedState);
	            	break;
	            	
	            default:
	        }
    	} catch(NoSuchFieldError e) {
    	}
    	
    	MainService.wifiState = wifiState;
	}
}
