package com.inet.authentication.base;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: a login processor with user name and password. It takes them from a Basic Authorization header
 * or from a submitted login form (parameters {@code username} and {@code password}) and hands them to
 * {@link #transferClientLoginData(String, String, HttpServletRequest, HttpServletResponse)}; it asks for them with
 * a 401 Basic challenge.
 */
public abstract class BasicLoginProcessor extends LoginProcessor
{

    /**
     * Creates the processor.
     * @param description the login method
     */
    protected BasicLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Checks a user name and password; on success {@link #getLoginID()} gives the login ID.
     * @param user the user name
     * @param password the password
     * @param request the request
     * @param response the response
     * @return true if the login data were handled
     * @throws Exception if the check fails
     */
    protected abstract boolean transferClientLoginData( String user, String password, HttpServletRequest request, HttpServletResponse response )
        throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String user = request.getParameter( "username" );
        String password = request.getParameter( "password" );
        String authorization = request.getHeader( "Authorization" );
        if( ( user == null || password == null ) && authorization != null && authorization.regionMatches( true, 0, "Basic ", 0, 6 ) )
        {
            String decoded;
            try
            {
                decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            }
            catch( IllegalArgumentException e )
            {
                return false;
            }
            int colon = decoded.indexOf( ':' );
            if( colon < 0 )
            {
                return false;
            }
            user = decoded.substring( 0, colon );
            password = decoded.substring( colon + 1 );
        }
        if( user == null || password == null )
        {
            return false;
        }
        try
        {
            return transferClientLoginData( user, password, request, response );
        }
        catch( RuntimeException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Sends a 401 Basic challenge whose realm is the name of the login method.
     * @param request the request
     * @param response the response
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String realm = getAuthenticationDescription() == null ? getLoginSource() : getAuthenticationDescription().getName();
        response.setHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\", charset=\"UTF-8\"" );
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
    }
}
