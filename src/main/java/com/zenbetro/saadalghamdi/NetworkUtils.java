/*
 * Tells whether some network interface is usable by scanning the interfaces Java lists, not by
 * asking Android's connectivity service.
 */
package com.zenbetro.saadalghamdi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
	private NetworkUtils() {}
	
	/**
	 * Whether a network interface other than loopback is up and has an address
	 */
	public static boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration or a SocketException counts as no network.
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				// The first interface that is up, not loopback and has an address ends the scan.
				if(networkInterface.isUp() && !networkInterface.isLoopback() &&
						networkInterface.getInetAddresses().hasMoreElements())
				{
					return true;
				}
			}
		}
		catch(SocketException ignored) {}
		
		return false;
	}
}
