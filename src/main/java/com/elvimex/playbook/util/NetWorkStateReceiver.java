package com.elvimex.playbook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Both flags are only updated by onReceive, so they read false until the first connectivity
 * broadcast arrives.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
	private boolean isNetworkConnected;
	private boolean isWIFIConnected;

	public boolean isNetworkConnected() {
		return isNetworkConnected;
	}

	public boolean isWIFIConnected() {
		return isWIFIConnected;
	}

	/**
	 * get NetworkInfo by ConnectivityManager
	 * @param context
	 * @return <code>NetworkInfo</code>
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	/**
	 * get network type by ConnectivityManager, 0 if there is no active network
	 * @see ConnectivityManager#TYPE_ETHERNET
	 * @see ConnectivityManager#TYPE_WIFI
	 * @param context
	 * @return <code>int</code>
	 */
	public static int getNetworkType(Context context) {
		int netType = 0;
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null) {
			netType = networkInfo.getType();
		}
		return netType;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = getNetworkInfo(context);

		// No network connected at all
		if (ni == null) {
			isNetworkConnected = false;
			isWIFIConnected = false;

		} else {
			// A connection that is still being set up already counts as connected.
			isNetworkConnected = ni.isConnectedOrConnecting();

			// The Wi-Fi flag follows the type of the active network even when that network is only
			// connecting.
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				isWIFIConnected = true;
			else
				isWIFIConnected = false;
		}
	}

	/**
	 * register NetWorkStateReceiver on given context
	 * 
	 * @param context
	 */
	public void registerNetWorkChange(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application context, so it stays registered until
		// unRegisterNetWorkChange, whatever context is passed in.
		context.getApplicationContext().registerReceiver(this, filter);
	}

	/**
	 * unregister NetWorkStateReceiver on given context
	 * 
	 * @param context
	 */
	public void unRegisterNetWorkChange(Context context) {
		// Must follow a matching register; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		context.getApplicationContext().unregisterReceiver(this);
	}
}
