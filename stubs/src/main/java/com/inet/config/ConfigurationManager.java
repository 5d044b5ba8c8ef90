package com.inet.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.inet.standin.Host;

/**
 * Host stand-in: gives access to the configuration of the running host ({@link Host#current()}), whose
 * values come from its start-up file.
 */
public class ConfigurationManager {

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private Host host;

    private Configuration current;

    /**
     * Returns the one configuration manager.
     * @return the instance
     */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the server runs in recovery mode, a start mode with a reduced set of plugins. The stand-in
     * never starts in recovery mode.
     * @return false
     */
    public static boolean isRecoveryMode() {
        return false;
    }

    /**
     * Returns the configuration in use: the one of the running host, created from its start-up file on first
     * use; without a running host an empty one.
     * @return the configuration
     */
    public synchronized Configuration getCurrent() {
        Host running = Host.current();
        if( current == null || running != host ) {
            host = running;
            current = new Configuration( running != null ? running.getSettings() : new Properties() );
        }
        return current;
    }

    /**
     * Returns the IP addresses of the network interfaces of this machine that are up.
     * @return the addresses
     */
    public InetAddress[] getAvailableIPAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for( NetworkInterface networkInterface : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
                if( networkInterface.isUp() ) {
                    addresses.addAll( Collections.list( networkInterface.getInetAddresses() ) );
                }
            }
        } catch( SocketException e ) {
            addresses.add( InetAddress.getLoopbackAddress() );
        }
        return addresses.toArray( new InetAddress[0] );
    }
}
