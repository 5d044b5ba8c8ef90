package com.inet.http;

import java.io.IOException;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: finds the registered {@link PluginServlet}s by their path.
 */
public class PluginDispatcherServlet
{

    /**
     * Returns the registered servlet that serves a path: the one with the longest path that is the path or a
     * parent of it.
     * @param path the path without the context path
     * @return the servlet or null if none serves the path
     */
    public static PluginServlet find( String path )
    {
        PluginServlet found = null;
        int length = -1;
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            String spec = servlet.getPathSpec();
            if( spec.endsWith( "/" ) )
            {
                spec = spec.substring( 0, spec.length() - 1 );
            }
            if( ( path.equals( spec ) || path.startsWith( spec + "/" ) ) && spec.length() > length )
            {
                found = servlet;
                length = spec.length();
            }
        }
        return found;
    }

    /**
     * Lets the servlet registered for a path answer the current request, which keeps its URL. An
     * {@link AngularApplicationServlet} serves its page.
     * @param path the path of the servlet, e.g. {@code /login/twofactor}
     * @param request the current request
     * @param response the response
     * @throws ServletException if no servlet is registered for the path or the servlet fails
     * @throws IOException if writing the response fails
     */
    public static void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        PluginServlet servlet = find( path );
        if( servlet == null )
        {
            throw new ServletException( "No servlet is registered for " + path );
        }
        if( servlet instanceof AngularApplicationServlet )
        {
            ( (AngularApplicationServlet)servlet ).handleGet( request, response, null, null );
        }
        else
        {
            servlet.service( request, response );
        }
    }
}
