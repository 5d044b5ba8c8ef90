package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Host stand-in: the request that the current thread serves, bound by the host for the time of the request.
 */
public class SessionStore
{

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Returns the request of the current thread.
     * @return the request or null if the thread serves none
     */
    public static HttpServletRequest getHttpServletRequest()
    {
        return REQUEST.get();
    }

    /**
     * Returns the session of the request of the current thread; it is created if there is none yet.
     * @return the session or null if the thread serves no request
     */
    public static HttpSession getHttpSession()
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession();
    }

    /**
     * Binds the request to the current thread; called by the host.
     * @param request the request, null to unbind
     */
    public static void setHttpServletRequest( HttpServletRequest request )
    {
        if( request == null )
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set( request );
        }
    }
}
