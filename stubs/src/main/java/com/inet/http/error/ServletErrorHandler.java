package com.inet.http.error;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: answers a request with an error.
 * <p>
 * The status is 400 for a {@link ClientMessageException}, 403 for an {@link AccessDeniedException},
 * {@link AccessForbiddenException} or {@link SecurityException}, else 500. A request that sends or accepts JSON gets
 * {@code {"error":"message"}}, any other a small HTML page with the message.
 */
public class ServletErrorHandler
{

    private static final Logger LOGGER = LogManager.getLogger( "Servlet" );

    /**
     * Answers a request with the error. Headers set before stay; with a {@code WWW-Authenticate} header the status
     * is 401.
     * @param request the request
     * @param response the response; nothing is written if it is committed already, else it is committed with the page
     * @param throwable the error
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable throwable )
    {
        int status = response.containsHeader( "WWW-Authenticate" ) ? HttpServletResponse.SC_UNAUTHORIZED : getStatus( throwable );
        if( status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR )
        {
            LOGGER.error( throwable );
        }
        else
        {
            LOGGER.debug( throwable );
        }
        if( response.isCommitted() )
        {
            return;
        }
        try
        {
            response.resetBuffer();
            response.setStatus( status );
            String message = StringFunctions.getUserFriendlyErrorMessage( throwable );
            String accept = String.valueOf( request.getHeader( "Accept" ) ) + ' ' + request.getContentType();
            if( accept.contains( "json" ) )
            {
                response.setContentType( "application/json; charset=UTF-8" );
                new Json().toJson( Map.of( "error", message ), response.getOutputStream() );
            }
            else
            {
                response.setContentType( "text/html; charset=UTF-8" );
                response.getOutputStream().write( ( "<!DOCTYPE html><html><head><title>Error " + status + "</title></head><body><h1>Error "
                                + status + "</h1><p>" + StringFunctions.encodeHTML( message, true ) + "</p></body></html>" )
                                                .getBytes( StandardCharsets.UTF_8 ) );
            }
            response.flushBuffer(); // the error page is the answer
        }
        catch( IOException | IllegalStateException e )
        {
            LOGGER.debug( e );
        }
    }

    /**
     * Returns the HTTP status for an error.
     * @param throwable the error
     * @return the status
     */
    private static int getStatus( Throwable throwable )
    {
        if( throwable instanceof ClientMessageException )
        {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
        if( throwable instanceof AccessDeniedException || throwable instanceof AccessForbiddenException || throwable instanceof SecurityException )
        {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
