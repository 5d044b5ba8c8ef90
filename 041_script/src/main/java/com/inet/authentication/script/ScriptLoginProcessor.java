package com.inet.authentication.script;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The {@link ScriptLoginProcessor} is the main implementation class to login users with an external webserver.
 */
public class ScriptLoginProcessor extends RemoteLoginProcessor
{
    /**
     * The logger for authentication issues
     */
    public static final Logger AUTH_LOGGER = LogManager.getLogger( "Authentication" );

    private static final Set<String> requestedRoles = ConcurrentHashMap.newKeySet();

    private final URL loginURL;

    private final boolean trustAll;

    private final Properties loginData = new Properties();

    private String cookie;

    private String authorization;

    private URL formLoginURL;

    private String lastCookies;

    private static String sessionCookieName;

    /**
     * @param desc     see {@link RemoteLoginProcessor}
     * @param loginURL the url to the login script
     * @param trustAll if is <code>true</code> all SSL certificates were accepted
     */
    public ScriptLoginProcessor( AuthenticationDescription desc, URL loginURL, boolean trustAll )
    {
        super( desc );
        this.loginURL = loginURL;
        this.trustAll = trustAll;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getLoginSource()
    {
        return "system";
    }

    /**
     * The user name is delivered by the property "username".
     *
     * @return The user name.
     */
    String getUsername()
    {
        return loginData.getProperty( "username" );
    }

    /**
     * Checks if the current request has cookies. If so we try to get the login data with the cookies.
     *
     * @return the login id or <code>null</code>
     */
    @Override
    public String getLoginID()
    {
        String loginid = getUsername();
        if( loginid == null )
        {
            try
            {
                // Here we check for cookies in the request and try to get the
                // user name with them.
                HttpServletRequest request = SessionStore.getHttpServletRequest();
                Cookie[] cookies;
                if( (cookies = request.getCookies()) != null )
                {
                    String sessionId = request.getSession().getId();
                    String requestCookies = null;
                    for( Cookie requestCookie : cookies )
                    {
                        if( sessionId.equals( requestCookie.getValue() ) )
                        {
                            // the request is marked as jsessionid or something like that
                            sessionCookieName = requestCookie.getName();
                        }
                        else if( !requestCookie.getName().equals( sessionCookieName ) )
                        {
                            // transfer the cookie values to the external script
                            String part = new HttpCookie( requestCookie.getName(), requestCookie.getValue() ).toString();
                            if( requestCookies == null )
                            {
                                requestCookies = part;
                            }
                            else
                            {
                                requestCookies += ';' + part;
                            }

                        }
                    }
                    if( requestCookies != null && !requestCookies.equals( cookie ) && !requestCookies.equals( lastCookies ) )
                    {
                        String lastCookie = cookie;
                        cookie = requestCookies;
                        lastCookies = requestCookies;
                        transferClientLoginData( request, null );
                        loginid = loginData.getProperty( "username" );
                        if( loginid == null )
                        {
                            cookie = lastCookie;
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
        return loginid;
    }

    /**
     * Checks the role of the user. If the role was not requested yet and a cookie or authorization is available,
     * the login data is requested again from the login script.
     *
     * @param role   the role
     * @return <code>true</code> if the user is in this role
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        // Get the properties for the role
        String value = loginData.getProperty( role );
        if( value == null && (cookie != null || authorization != null) )
        {
            // no login data yet but we have a cookie or basic authentication. Give it a try
            requestedRoles.add( role );
            try
            {
                // The login will request all role here
                fetchLoginData( (HttpURLConnection)loginURL.openConnection() );
            }
            catch( Exception e )
            {
                AUTH_LOGGER.error( e );
                return false;
            }
            value = loginData.getProperty( role );
        }
        if( value == null )
        {
            return false;
        }
        else if( "true".equalsIgnoreCase( value ) )
        {
            return true;
        }
        try
        {
            // a number other than 0 means the user has the role
            return Integer.parseInt( value ) != 0;
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    /**
     * Requests the login data from the login script and sends the login form or the error response of the
     * script to the user.
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        HttpURLConnection[] conn = new HttpURLConnection[1];
        boolean wrongPassword = getUsername() != null;
        try
        {
            fetchLoginChallenge( conn );
        }
        catch( LoginFormException e )
        {
            if( "java2".equals( request.getParameter( "viewer" ) ) )
            {
                if( response != null )
                {
                    try
                    {
                        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                        response.setContentType( "text/html" );
                        byte[] data = ("<html><head><title>Unauthorized</title></head><body><h1>403 Forbidden (External formular "
                                      + "authentication required)</h1><p>You are not allowed to access this content. "
                                      + "Please log in again.</p></body></html>").getBytes( "UTF-8" );
                        response.setContentLength( data.length );
                        ServletOutputStream stream = response.getOutputStream();
                        stream.write( data );
                        stream.flush();
                    }
                    catch( IOException ex )
                    {
                        AUTH_LOGGER.error( ex );
                    }
                }
                return;
            }

            try
            {
                // send the login form of the login script to the user
                e.sendLoginForm( this, request, response, wrongPassword );
            }
            catch( IOException ex )
            {
                reportError( ex, request, response );
            }
        }
        catch( InvalidPropertiesFormatException e )
        {
            // Log error
            reportError( e, request, response );
        }
        catch( IOException e )
        {
            // relays the content to the user
            try
            {
                relayErrorResponse( conn[0], response );
            }
            catch( IOException e1 )
            {
                reportError( e1, request, response );
            }
        }
        catch( Throwable e )
        {
            reportError( e, request, response );
        }
    }

    /**
     * Get the login challenge for external authentication. This method never returns normally, it always throws an
     * exception describing the response of the login script.
     *
     * @param conn an array with one element to return the {@link HttpURLConnection} for external authentication used
     *           in that method
     * @throws IOException                 connection to login page was not successful
     * @throws InvalidPropertiesFormatException no valid XML Document was created by the login page
     * @throws LoginFormException            a form was sent back by the login page
     */
    public void fetchLoginChallenge( HttpURLConnection[] conn )
        throws IOException, InvalidPropertiesFormatException, LoginFormException
    {
        cookie = null;
        authorization = null;
        conn[0] = (HttpURLConnection)loginURL.openConnection();
        fetchLoginData( conn[0] );
        loginData.clear();
        cookie = null;
        authorization = null;
        if( loginURL.getPath().endsWith( "/LoginServlet" ) )
        {
            throw new IllegalStateException( "The LoginServlet does not request login information (no HTTP status code 401)."
                                             + " The current request requires a login. You need"
                                             + " to set a login script or change the deployment configuration of the LoginServlet." );
        }
        throw new IllegalStateException( "The login script \"" + loginURL
                                         + "\" does not request login information (no HTTP status code 401)." );
    }

    /**
     * Report unexpected error and send it to the user
     *
     * @param e        reported error
     * @param request  http request
     * @param response http response
     */
    private static void reportError( Throwable e, HttpServletRequest request, HttpServletResponse response )
    {
        AUTH_LOGGER.error( e );
        ServletErrorHandler.sendErrorPage( request, response, e );
    }

    /**
     * Configure external {@link HttpURLConnection}-
     *
     * @param conn     the {@link HttpURLConnection}
     * @param trustAll a flag that indicates that all SSL certificates are accepted
     * @throws IOException io exception
     */
    public static void configureTrust( HttpURLConnection conn, boolean trustAll ) throws IOException
    {
        if( trustAll )
        {
            TrustAllTrustManager.trustAllCerticates( conn, false );
        }
    }

    /**
     * Handles the content if an http error was returned from the external server
     *
     * @param connection   the connection
     * @param httpResponse http response
     * @throws IOException if the response can't be written
     */
    private void relayErrorResponse( HttpURLConnection connection, HttpServletResponse httpResponse ) throws IOException
    {
        cookie = connection.getHeaderField( "Set-Cookie" );
        try
        {
            httpResponse.setStatus( connection.getResponseCode() );
        }
        catch( IllegalStateException ex )
        {
            // not an issue
        }

        for( String name : connection.getHeaderFields().keySet() )
        {
            if( name != null && !"Set-Cookie".equalsIgnoreCase( name ) && !"Server".equalsIgnoreCase( name ) )
            {
                httpResponse.setHeader( name, connection.getHeaderField( name ) );
                if( AUTH_LOGGER.isDebug() )
                {
                    AUTH_LOGGER.debug( name + '=' + connection.getHeaderField( name ) );
                }
            }
        }
        ServletOutputStream out = httpResponse.getOutputStream();
        InputStream errorStream = connection.getErrorStream();
        if( errorStream != null )
        {
            IOFunctions.copyData( errorStream, out );
            errorStream.close();
        }
    }

    /**
     * Transfers the login data of the client (cookie or Authorization header) to the login script.
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest clientRequest, @Nullable HttpServletResponse clientResponse )
    {
        if( formLoginURL != null || getLoginID() != null )
        {
            // no need for transfer, this was already done or not needed
            return true;
        }
        try
        {
            HttpURLConnection conn = (HttpURLConnection)loginURL.openConnection();
            authorization = clientRequest.getHeader( "Authorization" );
            if( authorization != null || cookie != null )
            {
                // a cookie or an Authorization header is available
                fetchLoginData( conn );
            }
        }
        catch( Exception e )
        {
            // ignore this here
        }
        return true;

    }

    /**
     * Transfers the data of the form login to the login script.
     */
    @Override
    public boolean transferFormLoginData( HttpServletRequest clientRequest, HttpServletResponse clientResponse )
    {
        HttpURLConnection formLogin = null;
        IOException error = null;
        try
        {
            formLogin = (HttpURLConnection)formLoginURL.openConnection();
            authorization = clientRequest.getHeader( "Authorization" );
            loginData.clear();
            configureTrust( formLogin, trustAll );
            formLogin.setDoOutput( true );
            formLogin.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            formLogin.setAllowUserInteraction( false );
            formLogin.setInstanceFollowRedirects( false );
            UTF8StreamWriter wr = new UTF8StreamWriter( formLogin.getOutputStream() );

            Enumeration<String> paramNames = clientRequest.getParameterNames();
            while( paramNames.hasMoreElements() )
            {
                String key = paramNames.nextElement();
                String value = clientRequest.getParameter( key );
                if( "RequestPage".equals( key ) )
                {
                    continue;
                }
                if( "cc__VIEWSTATE".equals( key ) )
                {
                    key = "__VIEWSTATE";
                }
                wr.append( URLEncoder.encode( key, "UTF8" ) ).append( '=' ).append( URLEncoder.encode( value, "UTF8" ) ).append( '&' );
            }
            wr.close();
            byte[] data;
            try( InputStream in = formLogin.getInputStream() )
            {
                data = IOFunctions.readBytes( in );
            }

            // store the cookie
            String newCookie = formLogin.getHeaderField( "Set-Cookie" );
            if( newCookie != null )
            {
                cookie = newCookie;
            }

            try
            {
                loginData.loadFromXML( new ByteArrayInputStream( data ) );
            }
            catch( InvalidPropertiesFormatException e1 )
            {
                if( cookie != null )
                {
                    formLogin = (HttpURLConnection)loginURL.openConnection();
                    // Oh, we got a Cookie. Try it again
                    fetchLoginData( formLogin );
                    return true;
                }
                else
                {
                    LoginFormException.checkForLoginForm( data, formLogin.getContentType() );
                    clientResponse.addHeader( LoginFormException.AUTH_MESSAGE_HEADER, EncodingFunctions.encodeUrlParameter( LoginApiAccessor.I18N.getMsg( "auth.failed" ) ) );
                    AUTH_LOGGER.debug( e1 );
                    throw e1;
                }
            }
            return true;
        }
        catch( LoginFormException e )
        {
            try
            {
                e.sendLoginForm( this, clientRequest, clientResponse, false );
            }
            catch( IOException e1 )
            {
                error = e1;
            }
        }
        catch( InvalidPropertiesFormatException e )
        {
            error = e;
        }
        catch( IOException e )
        {
            // relays the content to the user
            try
            {
                relayErrorResponse( formLogin, clientResponse );
            }
            catch( IOException e1 )
            {
                error = e1;
            }
        }
        if( error != null )
        {
            IllegalStateException exception = new IllegalStateException( "Error while connecting to login script. \""
                                                                         + loginURL + "\"",
                                                                         error );
            AUTH_LOGGER.error( exception );
            ServletErrorHandler.sendErrorPage( clientRequest, clientResponse, exception );
        }
        return false;
    }

    /**
     * Test if this {@link ScriptLoginProcessor} supports a direct form login.
     *
     * @return <code>true</code> if a form login is supported and the url is registered by calling
     * {@link #setFormLoginPath(String)}
     */
    @Override
    public boolean supportsFormLogin()
    {
        return formLoginURL != null;
    }

    /**
     * Set the path for the direct form login. The formLoginURL is resolved relative to the loginURL.
     *
     * @param path   the path
     * @throws MalformedURLException thrown if the url is malformed.
     */
    void setFormLoginPath( String path ) throws MalformedURLException
    {
        formLoginURL = new URL( loginURL, path );
    }

    /**
     * Fetch the login data from the external authentication server. Successful login returns normal, otherwise an
     * exception is thrown.
     *
     * @param con the connection to the authentication server
     * @throws IOException                 thrown if the connection to the authentication server fails
     * @throws InvalidPropertiesFormatException If the content from the server is not an XML document.
     * @throws LoginFormException            If the server sends back a login form.
     */
    private void fetchLoginData( HttpURLConnection con )
        throws IOException, InvalidPropertiesFormatException, LoginFormException
    {
        loginData.clear();
        configureTrust( con, trustAll );
        con.setAllowUserInteraction( false );
        if( cookie != null )
        {
            con.setRequestProperty( "Cookie", cookie );
        }
        else if( authorization != null )
        {
            con.setRequestProperty( "Authorization", authorization );
        }

        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        if( requestedRoles.size() > 0 )
        {
            // we have a post request. The roles must be send as a parameters
            con.setDoOutput( true );
            UTF8StreamWriter wr = new UTF8StreamWriter( con.getOutputStream() );
            for( String role : requestedRoles )
            {
                wr.append( URLEncoder.encode( role, "UTF8" ) );
                wr.append( "=&" );
            }
            wr.close();
        }
        byte[] data;
        try( InputStream in = con.getInputStream() )
        {
            data = IOFunctions.readBytes( in );
        }

        // store the cookie
        String newCookie = con.getHeaderField( "Set-Cookie" );
        if( newCookie != null )
        {
            cookie = newCookie;
        }

        try
        {
            loginData.loadFromXML( new ByteArrayInputStream( data ) );
        }
        catch( InvalidPropertiesFormatException e )
        {
            LoginFormException.checkForLoginForm( data, con.getContentType() );
            AUTH_LOGGER.error( e );
            throw e;
        }
    }

}
