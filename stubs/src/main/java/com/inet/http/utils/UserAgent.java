package com.inet.http.utils;

/**
 * Host stand-in: what a {@code User-Agent} header tells about the client.
 */
public class UserAgent
{

    /**
     * The kind of client, never null.
     */
    public final Browser browser;

    /**
     * Reads a {@code User-Agent} header.
     * @param userAgent the header, may be null
     */
    public UserAgent( String userAgent )
    {
        String agent = userAgent == null ? "" : userAgent;
        if( agent.contains( "HdMobile" ) )
        {
            browser = Browser.HdMobile;
        }
        else if( agent.contains( "Edg/" ) || agent.contains( "Edge/" ) )
        {
            browser = Browser.Edge;
        }
        else if( agent.contains( "Firefox/" ) )
        {
            browser = Browser.Firefox;
        }
        else if( agent.contains( "Chrome/" ) || agent.contains( "Chromium/" ) )
        {
            browser = Browser.Chrome;
        }
        else if( agent.contains( "Safari/" ) )
        {
            browser = Browser.Safari;
        }
        else
        {
            browser = Browser.Unknown;
        }
    }
}
