/*
 * Hands every cipher-suite and socket call on to an SSLSocketFactory that
 * TrustAllTrustManager.createSocketFactory builds once per instance in the field initializer, so
 * each getDefault call also builds a new inner factory.
 */
package com.inet.shared.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import com.inet.http.security.TrustAllTrustManager;

/**
 * Host stand-in: a socket factory for TLS connections that trusts every certificate; JNDI takes it by its class
 * name ({@code java.naming.ldap.factory.socket}) and calls {@link #getDefault()}.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory
{

    private final SSLSocketFactory factory = TrustAllTrustManager.createSocketFactory();

    /**
     * Returns a new factory; called by JNDI.
     * @return the factory
     */
    public static SocketFactory getDefault()
    {
        return new TrustAllSSLSocketFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return factory.getDefaultCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket() throws IOException
    {
        return factory.createSocket();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException
    {
        return factory.createSocket( socket, host, port, autoClose );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( String host, int port ) throws IOException
    {
        return factory.createSocket( host, port );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException
    {
        return factory.createSocket( host, port, localHost, localPort );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( InetAddress host, int port ) throws IOException
    {
        return factory.createSocket( host, port );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException
    {
        return factory.createSocket( address, port, localAddress, localPort );
    }
}
