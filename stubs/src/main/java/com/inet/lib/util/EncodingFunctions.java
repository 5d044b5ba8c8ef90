package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import com.inet.lib.json.Json;
import com.inet.logging.Logger;

/**
 * Host stand-in: encodings of URLs, hex and JSON web tokens.
 */
public class EncodingFunctions
{

    private static final String PATH_CHARS = "-._~/!$&'()*+,;=:@";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Encodes a value for a URL query (UTF-8, a blank becomes '+').
     * @param value the value, may be null
     * @return the encoded value, empty for null
     */
    public static String encodeUrlParameter( String value )
    {
        return value == null ? "" : URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Encodes a URL path: every character that may not stand in a path is written as %XX of its UTF-8 bytes;
     * slashes stay.
     * @param path the path, may be null
     * @return the encoded path, empty for null
     */
    public static String encodeUrlPath( String path )
    {
        if( path == null )
        {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) )
        {
            char c = (char)( b & 0xFF );
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || ( c < 128 && PATH_CHARS.indexOf( c ) >= 0 ) )
            {
                out.write( c );
            }
            else
            {
                out.write( '%' );
                out.write( Character.toUpperCase( HEX[( b >> 4 ) & 0xF] ) );
                out.write( Character.toUpperCase( HEX[b & 0xF] ) );
            }
        }
        return out.toString( StandardCharsets.US_ASCII );
    }

    /**
     * Decodes a URL path: %XX sequences are UTF-8 bytes; a '+' stays a '+'.
     * @param path the encoded path, may be null
     * @return the decoded path, null for null
     */
    public static String decodeUrlPath( String path )
    {
        if( path == null )
        {
            return null;
        }
        return URLDecoder.decode( path.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
    }

    /**
     * Writes bytes as lower case hex digits.
     * @param bytes the bytes
     * @param length how many bytes from the start
     * @return the hex digits, two for each byte
     */
    public static String toHexString( byte[] bytes, int length )
    {
        StringBuilder builder = new StringBuilder( length * 2 );
        for( int i = 0; i < length; i++ )
        {
            builder.append( HEX[( bytes[i] >> 4 ) & 0xF] ).append( HEX[bytes[i] & 0xF] );
        }
        return builder.toString();
    }

    /**
     * Decodes the claims (the middle part) of a JSON web token. The signature is not checked.
     * @param jwt the token
     * @param logger where a token that can't be decoded is logged
     * @return the claims; empty if the token can't be decoded
     */
    public static HashMap decodeJWT( String jwt, Logger logger )
    {
        try
        {
            String[] parts = jwt.split( "\\." );
            byte[] claims = Base64.getUrlDecoder().decode( parts[1].trim() );
            HashMap result = new Json().fromJson( claims, HashMap.class );
            return result != null ? result : new HashMap();
        }
        catch( RuntimeException e )
        {
            if( logger != null )
            {
                logger.error( e );
            }
            return new HashMap();
        }
    }
}
