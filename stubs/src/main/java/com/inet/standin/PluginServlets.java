package com.inet.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.http.servlet.UploadLimitFilter;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: serves what the plugins register for the web: the combined files, the service methods and the
 * {@link PluginServlet}s.
 * <ul>
 * <li>{@code GET /<app>/<fileName>}: the combined file of the registered {@link CombinedFileDescription}s, e.g.
 * {@code /remotegui/remotegui.lib.js}.</li>
 * <li>{@code POST /remotegui/service?method=<name>} with a JSON body: calls the registered global
 * {@link ServiceMethod} of that name and answers its result as JSON.</li>
 * <li>{@code <servlet path>[/...]}: the registered {@link PluginServlet} with the longest path that fits; a
 * {@code POST <servlet path>?method=<name>} calls the servlet's own service method of that name, else the global
 * one.</li>
 * </ul>
 * A failing service method answers with the status of {@link ServletErrorHandler} and {@code {"error":"..."}}.
 */
public class PluginServlets
{

    /**
     * The path of the global service methods.
     */
    public static final String SERVICE_PATH = "/remotegui/service";

    private static final Set<PluginServlet> INITIALIZED = Collections.newSetFromMap( new IdentityHashMap<>() );

    /**
     * Puts the host's own filters at the front of the chain: the body preview ({@link UploadLimitFilter}), the
     * {@link ProxyHttpServletRequest} wrapper and the binding of the request to the thread ({@link SessionStore}).
     * @param context the servlet context
     */
    public static void addHostFilters( ServletContextHandler context )
    {
        context.addFilter( new FilterHolder( new UploadLimitFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        context.addFilter( new FilterHolder( new RequestFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
    }

    /**
     * Serves a request if it is for a combined file, a global service method or a plugin servlet.
     * @param req the request
     * @param resp the response
     * @param config the configuration of the host servlet, given to a plugin servlet's {@code init}
     * @return true if the request was served
     * @throws IOException if writing fails
     */
    public static boolean handle( HttpServletRequest req, HttpServletResponse resp, ServletConfig config ) throws IOException
    {
        String path = req.getRequestURI().substring( req.getContextPath().length() );
        String httpMethod = req.getMethod();
        if( "GET".equals( httpMethod ) || "HEAD".equals( httpMethod ) )
        {
            List<CombinedFileDescription> parts = findCombinedFile( path );
            if( !parts.isEmpty() )
            {
                resp.setContentType( parts.get( 0 ).getFile().getContentType() );
                resp.setHeader( "Cache-Control", "no-cache" );
                OutputStream out = resp.getOutputStream();
                for( CombinedFileDescription part : parts )
                {
                    part.getFile().writeTo( out, ClientLocale.getThreadLocale() );
                }
                return true;
            }
            if( path.equals( "/remotegui/defaulttheme.css" ) || path.equals( "/remotegui/remotegui.lib.js" ) )
            {
                // the host's own style and library that every page loads, also before a login: empty without plugin parts
                resp.setContentType( path.endsWith( ".css" ) ? "text/css; charset=UTF-8" : "application/javascript; charset=UTF-8" );
                return true;
            }
        }
        if( path.equals( SERVICE_PATH ) )
        {
            if( !"POST".equals( httpMethod ) )
            {
                resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                return true;
            }
            invoke( findServiceMethod( getQueryParameter( req, "method" ) ), req, resp );
            return true;
        }
        PluginServlet servlet = PluginDispatcherServlet.find( path );
        if( servlet == null )
        {
            return false;
        }
        try
        {
            synchronized( INITIALIZED )
            {
                if( INITIALIZED.add( servlet ) )
                {
                    servlet.init( config );
                }
            }
            servlet.service( req, resp );
        }
        catch( ServletException | RuntimeException e )
        {
            ServletErrorHandler.sendErrorPage( req, resp, e );
        }
        return true;
    }

    /**
     * Returns the parts of the combined file of a path {@code /<app>/<fileName>}, ordered by priority.
     * @param path the path
     * @return the parts, empty if the path is no combined file
     */
    private static List<CombinedFileDescription> findCombinedFile( String path )
    {
        List<CombinedFileDescription> parts = new ArrayList<>();
        for( CombinedFileDescription description : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) )
        {
            if( path.equals( '/' + description.getApp() + '/' + description.getFileName() ) )
            {
                parts.add( description );
            }
        }
        parts.sort( Comparator.comparingInt( CombinedFileDescription::getPriority ) );
        return parts;
    }

    /**
     * Returns the registered global service method of a name.
     * @param name the name, may be null
     * @return the method or null
     */
    public static ServiceMethod<?, ?> findServiceMethod( String name )
    {
        for( ServiceMethod<?, ?> method : ServerPluginManager.getInstance().get( ServiceMethod.class ) )
        {
            if( method.getMethodName().equals( name ) )
            {
                return method;
            }
        }
        return null;
    }

    /**
     * Calls a service method: the JSON body becomes its request data, its result is written as JSON unless the
     * method answered itself. Errors are answered by {@link ServletErrorHandler}.
     * @param method the method; null answers 404
     * @param req the request
     * @param resp the response
     * @throws IOException if writing fails
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void invoke( ServiceMethod method, HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        if( method == null )
        {
            resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
            resp.setContentType( "application/json; charset=UTF-8" );
            new Json().toJson( Map.of( "error", "No such service method" ), resp.getOutputStream() );
            return;
        }
        try
        {
            Type type = getRequestType( method.getClass() );
            Object data = null;
            if( type != Void.class )
            {
                String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                if( !body.trim().isEmpty() )
                {
                    data = new Json().fromJson( body, type );
                }
            }
            Object result = method.invoke( req, resp, data );
            if( !resp.isCommitted() )
            {
                resp.setContentType( "application/json; charset=UTF-8" );
                resp.setHeader( "Cache-Control", "no-store" );
                new Json().toJson( result, resp.getOutputStream() );
            }
        }
        catch( Throwable th )
        {
            ServletErrorHandler.sendErrorPage( new JsonRequest( req ), resp, th );
        }
    }

    /**
     * Returns the type argument {@code P} of a service method class.
     * @param clazz the class of the service method
     * @return the type; Object if the class does not name it
     */
    private static Type getRequestType( Class<?> clazz )
    {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = clazz;
        while( current != null && current != ServiceMethod.class )
        {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if( superType instanceof ParameterizedType )
            {
                Type[] args = ( (ParameterizedType)superType ).getActualTypeArguments();
                TypeVariable<?>[] vars = superClass.getTypeParameters();
                for( int i = 0; i < vars.length; i++ )
                {
                    Type arg = args[i];
                    bindings.put( vars[i], arg instanceof TypeVariable && bindings.containsKey( arg ) ? bindings.get( arg ) : arg );
                }
            }
            current = superClass;
        }
        Type type = bindings.get( ServiceMethod.class.getTypeParameters()[0] );
        return type == null || type instanceof TypeVariable ? Object.class : type;
    }

    /**
     * Returns a parameter of the query string, without reading a form body.
     * @param req the request
     * @param name the name of the parameter
     * @return the decoded value or null
     */
    public static String getQueryParameter( HttpServletRequest req, String name )
    {
        String query = req.getQueryString();
        if( query == null )
        {
            return null;
        }
        for( String pair : query.split( "&" ) )
        {
            int eq = pair.indexOf( '=' );
            String key = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 );
            if( key.equals( name ) )
            {
                return eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
            }
        }
        return null;
    }

    /**
     * A request that accepts JSON, so that errors of service methods are answered as JSON.
     */
    private static class JsonRequest extends jakarta.servlet.http.HttpServletRequestWrapper
    {

        /**
         * Wraps a request.
         * @param request the request
         */
        JsonRequest( HttpServletRequest request )
        {
            super( request );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getHeader( String name )
        {
            return "Accept".equalsIgnoreCase( name ) ? "application/json" : super.getHeader( name );
        }
    }

    /**
     * Wraps each request in a {@link ProxyHttpServletRequest} and binds it to the thread ({@link SessionStore})
     * while it is served.
     */
    private static class RequestFilter implements Filter
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
        {
            if( !( request instanceof HttpServletRequest ) )
            {
                chain.doFilter( request, response );
                return;
            }
            ProxyHttpServletRequest proxy = new ProxyHttpServletRequest( (HttpServletRequest)request );
            SessionStore.setHttpServletRequest( proxy );
            try
            {
                chain.doFilter( proxy, response );
            }
            finally
            {
                SessionStore.setHttpServletRequest( null );
            }
        }
    }
}
