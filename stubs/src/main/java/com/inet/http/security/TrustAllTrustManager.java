package com.inet.http.security;

import java.net.Socket;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Host stand-in: a trust manager that trusts every certificate, for servers with self-signed certificates that
 * the administrator chose to trust.
 */
public class TrustAllTrustManager extends X509ExtendedTrustManager
{

    /**
     * Lets an HTTPS connection trust every certificate; other connections stay as they are.
     * @param connection the connection, not yet connected
     * @param allHostNames true to accept also a certificate for another host name
     */
    public static void trustAllCerticates( URLConnection connection, boolean allHostNames )
    {
        if( connection instanceof HttpsURLConnection )
        {
            HttpsURLConnection https = (HttpsURLConnection)connection;
            https.setSSLSocketFactory( createSocketFactory() );
            if( allHostNames )
            {
                https.setHostnameVerifier( ( host, session ) -> true );
            }
        }
    }

    /**
     * Creates a socket factory whose sockets trust every certificate.
     * @return the factory
     */
    public static SSLSocketFactory createSocketFactory()
    {
        try
        {
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { new TrustAllTrustManager() }, new SecureRandom() );
            return context.getSocketFactory();
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType, Socket socket )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType, Socket socket )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType, SSLEngine engine )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType, SSLEngine engine )
    {
        // trusts all
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
