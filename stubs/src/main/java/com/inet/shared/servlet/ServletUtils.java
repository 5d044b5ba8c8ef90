package com.inet.shared.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Host stand-in: helpers for servlet requests.
 */
public class ServletUtils
{

    /**
     * Returns the page to go to after a login: the request parameter {@code RequestPage}.
     * @param request the request
     * @return the page or null if none is given
     */
    public static String getRequestPage( HttpServletRequest request )
    {
        String page = request.getParameter( "RequestPage" );
        return StringFunctions.isEmpty( page ) ? null : page;
    }

    /**
     * Makes a URL to redirect to that stays on this server: a path becomes a full URL of this server; a URL of
     * another server gives the start page of this server.
     * @param request the current request
     * @param url the wanted target, a path or a full URL
     * @return the full URL
     */
    public static String createRedirectURL( HttpServletRequest request, String url )
    {
        return createRedirectURL( request, url, null );
    }

    /**
     * Makes a URL to redirect to that stays on this server: a path becomes a full URL of this server; a URL of
     * another server (or no URL) gives the fallback.
     * @param request the current request
     * @param url the wanted target, a path or a full URL
     * @param fallback the target if the wanted one is not on this server; null for the start page of this server
     * @return the full URL
     */
    public static String createRedirectURL( HttpServletRequest request, String url, String fallback )
    {
        String server = ProxyHttpServletRequest.getHttpServerPort( request );
        String home = fallback != null ? fallback : server + request.getContextPath() + "/";
        if( StringFunctions.isEmpty( url ) )
        {
            return home;
        }
        try
        {
            URI uri = new URI( url.trim() );
            if( !uri.isAbsolute() )
            {
                if( url.startsWith( "//" ) )
                {
                    return home;
                }
                String path = url.trim().startsWith( "/" ) ? url.trim() : request.getContextPath() + "/" + url.trim();
                return server + path;
            }
            String scheme = uri.getScheme().toLowerCase();
            URI own = new URI( server );
            if( ( "http".equals( scheme ) || "https".equals( scheme ) ) && scheme.equals( own.getScheme() )
                            && String.valueOf( uri.getHost() ).equalsIgnoreCase( own.getHost() ) && uri.getPort() == own.getPort() )
            {
                return url.trim();
            }
            return home;
        }
        catch( URISyntaxException e )
        {
            return home;
        }
    }

    /**
     * Returns the length of the context path of a request, where the path within the application starts.
     * @param request the request
     * @return the length
     */
    public static int getContextPathLength( HttpServletRequest request )
    {
        return request.getContextPath().length();
    }
}
