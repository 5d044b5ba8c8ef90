package com.inet.shared.servlet;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

/**
 * Host stand-in: the wrapper the host puts around every request. Its session can be replaced
 * ({@link #setSession(HttpServletRequest, HttpSession)}), e.g. by a session that lives only for the request.
 * Static helpers give the server's address as the client sees it.
 */
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{

    private HttpSession session;

    /**
     * Wraps a request.
     * @param request the request
     */
    public ProxyHttpServletRequest( HttpServletRequest request )
    {
        super( request );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession()
    {
        return session != null ? session : super.getSession();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession( boolean create )
    {
        return session != null ? session : super.getSession( create );
    }

    /**
     * Replaces the session of a request that the host wrapped; other requests stay as they are.
     * @param request the request
     * @param session the session to use from now on
     */
    public static void setSession( HttpServletRequest request, HttpSession session )
    {
        ServletRequest current = request;
        while( current instanceof ServletRequestWrapper )
        {
            if( current instanceof ProxyHttpServletRequest )
            {
                ( (ProxyHttpServletRequest)current ).session = session;
                return;
            }
            current = ( (ServletRequestWrapper)current ).getRequest();
        }
    }

    /**
     * Returns the address of the server as the client called it: scheme, host and the port if it is not the
     * scheme's default, without a slash at the end.
     * @param request the request
     * @return e.g. {@code http://127.0.0.1:8080}
     */
    public static String getHttpServerPort( HttpServletRequest request )
    {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        String host = request.getServerName();
        if( host.indexOf( ':' ) >= 0 && !host.startsWith( "[" ) )
        {
            host = '[' + host + ']';
        }
        StringBuilder address = new StringBuilder( scheme ).append( "://" ).append( host );
        if( port > 0 && !( "http".equals( scheme ) && port == 80 ) && !( "https".equals( scheme ) && port == 443 ) )
        {
            address.append( ':' ).append( port );
        }
        return address.toString();
    }

    /**
     * Returns the context path of the request.
     * @param request the request
     * @return the context path, empty for the root
     */
    public static String getContextPath( HttpServletRequest request )
    {
        return request.getContextPath();
    }
}
