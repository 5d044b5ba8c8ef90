package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: helpers for strings.
 */
public class StringFunctions
{

    /**
     * Whether a string is null or has no characters.
     * @param value the string
     * @return true if null or empty
     */
    public static boolean isEmpty( String value )
    {
        return value == null || value.isEmpty();
    }

    /**
     * Encodes the characters of a text that have a meaning in HTML ({@code & < > " '}).
     * @param text the text, may be null
     * @return the encoded text, empty for null
     */
    public static String encodeHTML( String text )
    {
        return encodeHTML( text, false );
    }

    /**
     * Encodes the characters of a text that have a meaning in HTML ({@code & < > " '}).
     * @param text the text, may be null
     * @param lineBreaks true to turn line breaks into {@code <br>}
     * @return the encoded text, empty for null
     */
    public static String encodeHTML( String text, boolean lineBreaks )
    {
        if( text == null )
        {
            return "";
        }
        StringBuilder builder = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                case '\r':
                    if( !lineBreaks )
                    {
                        builder.append( c );
                    }
                    break;
                case '\n':
                    builder.append( lineBreaks ? "<br>" : "\n" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Returns a message for a user that says what went wrong: the message of the exception or, if it has
     * none, of its first cause that has one; the name of the exception if none has.
     * @param throwable the exception
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable throwable )
    {
        if( throwable == null )
        {
            return "";
        }
        for( Throwable th = throwable; th != null; th = th.getCause() )
        {
            String message = th.getLocalizedMessage();
            if( !isEmpty( message ) && ( th.getCause() == null || !message.equals( th.getCause().toString() ) ) )
            {
                if( th instanceof UnknownHostException )
                {
                    return "Unknown host: " + message;
                }
                return message;
            }
        }
        return throwable.getClass().getSimpleName();
    }

    /**
     * Returns a message for a user that says why an HTTP request failed: the status code and text and the
     * body of the error answer.
     * @param connection the connection of the failed request
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( HttpURLConnection connection )
    {
        try
        {
            StringBuilder message = new StringBuilder( "HTTP " ).append( connection.getResponseCode() );
            String text = connection.getResponseMessage();
            if( !isEmpty( text ) )
            {
                message.append( ' ' ).append( text );
            }
            InputStream error = connection.getErrorStream();
            if( error != null )
            {
                try( error )
                {
                    String body = new String( error.readAllBytes(), StandardCharsets.UTF_8 ).trim();
                    if( !body.isEmpty() )
                    {
                        message.append( ": " ).append( body );
                    }
                }
            }
            return message.toString();
        }
        catch( IOException e )
        {
            return getUserFriendlyErrorMessage( e );
        }
    }
}
