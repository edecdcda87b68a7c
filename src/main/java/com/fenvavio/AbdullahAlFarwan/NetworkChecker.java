/*
 * Scans the device's network interfaces and answers true on the first one that is up and not
 * loopback.
 */
package com.fenvavio.AbdullahAlFarwan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells, without a Context, whether a network interface other than loopback is up.
 */
public final class NetworkChecker
{
	public static boolean isAvailable()
	{
		try
		{
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (n.isUp() && !n.isLoopback())
					return true;
		}
		catch (SocketException e)
		{
		}
		// Also reached after a SocketException while listing, so that failure counts as no
		// network.
		return false;
	}
}
