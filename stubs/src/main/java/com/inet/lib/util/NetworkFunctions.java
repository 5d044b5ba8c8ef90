package com.inet.lib.util;

import java.net.InetAddress;

/**
 * Host stand-in: helpers for network addresses.
 */
public class NetworkFunctions
{

    /**
     * Returns the full host name of an address (by a reverse look-up), or the address text if there is none.
     * @param address the address
     * @return the name, never null
     */
    public static String getCanonicalHostName( InetAddress address )
    {
        return address.getCanonicalHostName();
    }
}
