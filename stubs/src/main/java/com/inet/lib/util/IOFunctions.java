package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Host stand-in: helpers for streams and URLs.
 */
public class IOFunctions
{

    /**
     * Reads a stream to its end as text. The stream is not closed.
     * @param in the stream
     * @param charset the encoding of the text
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException
    {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * Reads a stream to its end. The stream is not closed.
     * @param in the stream
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * Copies a stream to its end into another. Neither stream is closed.
     * @param in the source
     * @param out the target
     * @return the number of bytes copied
     * @throws IOException if reading or writing fails
     */
    public static long copyData( InputStream in, OutputStream out ) throws IOException
    {
        return in.transferTo( out );
    }

    /**
     * Makes a URL of a string: a URL as it is, else the path of an existing file.
     * @param value the URL or file path
     * @return the URL or null if the string is neither
     */
    public static URL getURLFromString( String value )
    {
        if( value == null || value.trim().isEmpty() )
        {
            return null;
        }
        try
        {
            return new URL( value.trim() );
        }
        catch( MalformedURLException e )
        {
            File file = new File( value.trim() );
            try
            {
                return file.exists() ? file.toURI().toURL() : null;
            }
            catch( MalformedURLException ex )
            {
                return null;
            }
        }
    }

    /**
     * Opens a URL and follows redirects, also between http and https.
     * @param url the URL
     * @param timeout the connect and read timeout in milliseconds
     * @return the stream of the final answer
     * @throws IOException if the URL can't be read or there are too many redirects
     */
    public static InputStream openStreamSupportingRedirect( URL url, int timeout ) throws IOException
    {
        for( int i = 0; i < 10; i++ )
        {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout( timeout );
            connection.setReadTimeout( timeout );
            if( connection instanceof HttpURLConnection )
            {
                HttpURLConnection http = (HttpURLConnection)connection;
                http.setInstanceFollowRedirects( false );
                int status = http.getResponseCode();
                String location = http.getHeaderField( "Location" );
                if( status >= 300 && status < 400 && location != null )
                {
                    url = new URL( url, location );
                    http.disconnect();
                    continue;
                }
            }
            return connection.getInputStream();
        }
        throw new IOException( "Too many redirects: " + url );
    }
}
