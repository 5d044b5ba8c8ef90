package com.inet.http.servlet;

import java.util.Locale;

/**
 * Host stand-in: the language of the client that the current thread serves, set by the host from the
 * request's {@code Accept-Language}.
 */
public class ClientLocale
{

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * Returns the language of the current client.
     * @return the language; the default language if the thread serves no request
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Sets the language of the current client; called by the host.
     * @param locale the language, null to unset
     */
    public static void setThreadLocale( Locale locale )
    {
        if( locale == null )
        {
            LOCALE.remove();
        }
        else
        {
            LOCALE.set( locale );
        }
    }
}
