/*
 * Reports whether the device has a network connection, using a ConnectivityManager the caller
 * assigns. It can check for any active network, or for a connected mobile or Wi-Fi network
 * specifically.
 */
package com.qualerel.android.helpers;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {

	/**
	 * Defines the possible network connection modes.
	 * 
	 */
	private static final int ANY_NETWORK = 0;
	private static final int WIFI_ONLY = 1;
	private static final int MOBILE_ONLY = 2;

	/**
	 * Must be set before any method is called, since each one dereferences it directly.
	 */
	public ConnectivityManager conMng;

	/**
	 * True whenever the system reports an active network of any type.
	 */
	public boolean hasAnyNetwork(){
		/** Checks if Baxide can connect to the internet in any fashion */
		NetworkInfo info = conMng.getActiveNetworkInfo();
		return (info != null);
	}

	/**
	 * Each type counts only when its info exists and is both available and connected, so a Wi-Fi
	 * radio that is on but unassociated adds nothing.
	 */
	public boolean has3GOrWifi() {

		NetworkInfo mobile = conMng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean hasMobile = (mobile != null && mobile.isAvailable() && mobile.isConnected());

		NetworkInfo wifi = conMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean hasWifi = (wifi != null && wifi.isAvailable() && wifi.isConnected());

		return hasMobile || hasWifi;
	}

	/**
	 * True if either check passes.
	 */
	public boolean isConnected(){
		return hasAnyNetwork() || has3GOrWifi();
	}
	
}
