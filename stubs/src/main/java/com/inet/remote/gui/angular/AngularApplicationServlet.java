package com.inet.remote.gui.angular;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.http.PluginServlet;
import com.inet.standin.PluginServlets;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the servlet of a web application module under a path.
 * <p>
 * A GET of the path or a path below it goes to {@link #handleGet(HttpServletRequest, HttpServletResponse, String,
 * HashMap)}, with the rest of the path after the module path (no leading slash; null for the module path itself).
 * A POST with the parameter {@code method} calls the service method of that name: one added to this servlet, else
 * a registered global one. A GET with {@code method} does so only if {@link #checkGetMethods(HttpServletRequest,
 * HttpServletResponse)} allows it.
 */
public class AngularApplicationServlet extends HttpServlet implements PluginServlet
{

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new LinkedHashMap<>();

    /**
     * Creates the servlet.
     * @param path the path of the module, e.g. {@code /login/twofactor}
     */
    public AngularApplicationServlet( String path )
    {
        this.path = path;
    }

    /**
     * Returns the path of the module.
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPathSpec()
    {
        return path;
    }

    /**
     * Adds a service method that the pages of this module can call.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method )
    {
        synchronized( serviceMethods )
        {
            serviceMethods.put( method.getMethodName(), method );
        }
    }

    /**
     * Returns a service method added to this servlet.
     * @param name the name of the method
     * @return the method or null
     */
    public ServiceMethod<?, ?> getServiceMethod( String name )
    {
        synchronized( serviceMethods )
        {
            return serviceMethods.get( name );
        }
    }

    /**
     * Answers a GET of the module: its page or a resource of it. The stand-in's default answers 404.
     * @param request the request
     * @param response the response
     * @param path the path below the module path without a leading slash, or null for the page itself
     * @param replacements values for placeholders in the page, or null
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> replacements ) throws IOException
    {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Whether a GET request calls a service method (named by its parameter {@code method}) instead of getting a
     * resource. The default allows none.
     * @param req the request
     * @param resp the response
     * @return true if the request calls a service method
     * @throws IOException if the request can't be read
     */
    protected boolean checkGetMethods( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String uri = req.getRequestURI().substring( req.getContextPath().length() );
        String rest = uri.startsWith( path ) ? uri.substring( path.length() ) : "";
        if( rest.startsWith( "/" ) )
        {
            rest = rest.substring( 1 );
        }
        String httpMethod = req.getMethod();
        boolean post = "POST".equals( httpMethod );
        if( post || "GET".equals( httpMethod ) || "HEAD".equals( httpMethod ) )
        {
            String methodName = PluginServlets.getQueryParameter( req, "method" );
            if( methodName != null && ( post || checkGetMethods( req, resp ) ) )
            {
                ServiceMethod<?, ?> method = getServiceMethod( methodName );
                PluginServlets.invoke( method != null ? method : PluginServlets.findServiceMethod( methodName ), req, resp );
            }
            else if( post )
            {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "The parameter 'method' is missing" );
            }
            else
            {
                handleGet( req, resp, rest.isEmpty() ? null : rest, null );
            }
        }
        else
        {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
    }
}
