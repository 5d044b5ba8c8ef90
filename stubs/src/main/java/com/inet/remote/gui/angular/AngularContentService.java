package com.inet.remote.gui.angular;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: serves the pages and resources of web application modules.
 * <p>
 * A page template is HTML with placeholders {@code {{KEY}}}; besides the values the module gives, the host
 * fills {@code {{TITLE}}} (the module name), {@code {{CONTEXT}}} (the context path), {@code {{PATH}}} (context
 * path and module path) and {@code {{SCRIPTS}}} (the tags that load {@code /remotegui/defaulttheme.css},
 * {@code /remotegui/remotegui.lib.js} and the module's scripts, all combined files).
 */
public class AngularContentService
{

    /**
     * Serves the page of a module.
     * @param request the request
     * @param response the response
     * @param replacements values for the placeholders of the template; may be null
     * @param metaData the module
     * @throws IOException if the template can't be read or the page not written
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replacements,
                                      ModuleMetaData metaData ) throws IOException
    {
        URL template = metaData.getTemplate();
        if( template == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        String context = request.getContextPath();
        Map<String, String> values = new HashMap<>();
        values.put( "TITLE", StringFunctions.encodeHTML( metaData.getName() ) );
        values.put( "CONTEXT", context );
        values.put( "PATH", context + metaData.getPath() );
        StringBuilder scripts = new StringBuilder();
        scripts.append( "<link rel=\"stylesheet\" href=\"" ).append( context ).append( "/remotegui/defaulttheme.css\">\n" );
        scripts.append( "<script src=\"" ).append( context ).append( "/remotegui/remotegui.lib.js\"></script>\n" );
        for( String js : metaData.getJsPaths() )
        {
            scripts.append( "<script src=\"" ).append( context ).append( "/remotegui/" ).append( StringFunctions.encodeHTML( js ) )
                            .append( "\"></script>\n" );
        }
        values.put( "SCRIPTS", scripts.toString() );
        if( replacements != null )
        {
            values.putAll( replacements );
        }
        response.setContentType( "text/html; charset=UTF-8" );
        response.setHeader( "Cache-Control", "no-store" );
        copy( template, response, values );
    }

    /**
     * Serves a resource of the host's web libraries. The stand-in has none and answers 404.
     * @param request the request
     * @param response the response
     * @param path the path of the resource
     * @throws IOException if writing fails
     */
    public static void serveLibResource( HttpServletRequest request, HttpServletResponse response, String path ) throws IOException
    {
        response.sendError( HttpServletResponse.SC_NOT_FOUND, "No web library " + path );
    }

    /**
     * Serves a resource of a module, e.g. a script or picture. In text resources (HTML, scripts, styles) the
     * placeholders of the replacements and {@code {{PATH}}} are filled.
     * @param request the request
     * @param response the response
     * @param resource the resource; null answers 404
     * @param replacements values for the placeholders; may be null
     * @param basePath the path of the module
     * @param cacheable true to let the browser keep the resource for an hour
     * @throws IOException if the resource can't be read or written
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL resource,
                                           HashMap<String, String> replacements, String basePath, boolean cacheable ) throws IOException
    {
        if( resource == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        String name = resource.getPath();
        String type = getContentType( name );
        response.setContentType( type );
        response.setHeader( "Cache-Control", cacheable ? "max-age=3600" : "no-store" );
        if( type.startsWith( "text/" ) || type.contains( "javascript" ) )
        {
            Map<String, String> values = new HashMap<>();
            values.put( "PATH", request.getContextPath() + basePath );
            if( replacements != null )
            {
                values.putAll( replacements );
            }
            copy( resource, response, values );
        }
        else
        {
            copy( resource, response, null );
        }
    }

    /**
     * Returns the content type of a resource by its name.
     * @param name the name
     * @return the type, with the charset for text
     */
    private static String getContentType( String name )
    {
        String lower = name.toLowerCase();
        if( lower.endsWith( ".js" ) )
        {
            return "application/javascript; charset=UTF-8";
        }
        if( lower.endsWith( ".css" ) )
        {
            return "text/css; charset=UTF-8";
        }
        if( lower.endsWith( ".svg" ) )
        {
            return "image/svg+xml";
        }
        String type = URLConnection.guessContentTypeFromName( lower );
        if( type == null )
        {
            return "application/octet-stream";
        }
        return type.startsWith( "text/" ) ? type + "; charset=UTF-8" : type;
    }

    /**
     * Copies a resource into the response.
     * @param resource the resource
     * @param response the response
     * @param replacements values for the placeholders, or null to copy the bytes as they are
     * @throws IOException if reading or writing fails
     */
    private static void copy( URL resource, HttpServletResponse response, Map<String, String> replacements ) throws IOException
    {
        try( InputStream in = resource.openStream() )
        {
            OutputStream out = response.getOutputStream();
            if( replacements != null )
            {
                out = new ReplaceOutputStream( out, replacements );
            }
            in.transferTo( out );
            out.close();
        }
    }
}
