/*
 * Authenticates users against an external login script over HTTP and holds the result as
 * properties parsed from the script's XML reply: a "username" key plus one key per role. Each call
 * to the script goes through performLogin, which sends the stored cookie string or Authorization
 * header and any role names requested so far. It then refreshes the cookie string from Set-Cookie
 * and reloads loginData. requestLoginData expects the script to refuse the first call (for example
 * with 401) and passes that refusal or a login form back to the browser. transferClientLoginData
 * and transferFormLoginData then replay the browser's cookies, Authorization header or form fields
 * to the script. The instance keeps mutable state between calls, and requestedRoles and
 * sessionCookieName are static, so they are shared by every instance.
 */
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

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Process the login. Extracting the login data and support to check the credentials.
 */
@SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD", "COOKIE_USAGE"}, justification = "Caller must validate the URL")
public class ExternalFormLoginProcessor extends RemoteLoginProcessor
{

    // Role names asked for through isWebUserInRole, shared by all instances; performLogin posts
    // every entry on each later call, and nothing here removes entries.
    private static final Set<String> requestedRoles = ConcurrentHashMap.newKeySet();

    // Script that performLogin contacts; setFormUrl also resolves form URLs against it.
    private final URL loginUrl;

    // Properties loaded from the script's XML reply: "username" plus role names mapped to "true"
    // or a number; performLogin clears it before each call.
    private final Properties loginData = new Properties();

    // When true, applyTrustSettings passes every script connection to TrustAllTrustManager.
    private final boolean trustAll;

    // Cookie string ("a=1;b=2") forwarded to the script; performLogin prefers it over authHeader
    // when both are set.
    private String cookies;

    // Authorization header copied from the browser request; sent only while cookies is null.
    private String authHeader;

    // Target for form posts; while it is null, supportsFormLogin is false and
    // transferClientLoginData does the login instead.
    private URL formUrl;

    // Last request cookie string tried by getLoginID, so the same cookies are not sent to the
    // script twice even after a failed attempt.
    private String lastCookies;

    // Name of the cookie whose value matched the servlet session id; static, so one name is shared
    // by every instance.
    private static String sessionCookieName;

    /**
     * Create a external login processor.
     * 
     * @param description
     * @param loginUrl the url to validate the login
     * @param trustAll true if we should not check ssl settings
     */
    public ExternalFormLoginProcessor( AuthenticationDescription description, URL loginUrl, boolean trustAll )
    {
        // The description may be null, as in the configuration check that builds a throwaway
        // instance only to probe the URL.
        super( description );
        this.loginUrl = loginUrl;
        this.trustAll = trustAll;
    }

    @Override
    public @Nonnull String getLoginSource()
    {
        return "system";
    }

    /**
     * @return The user name from the external login
     */
    String getUsername()
    {
        // Null until a script reply containing a "username" entry has been loaded.
        return loginData.getProperty( "username" );
    }

    @Override
    public String getLoginID()
    {
        // Falls back to the browser's cookies when no user is known yet. It skips the servlet
        // session cookie and sends the rest to the script. Example: session id "abc" with cookies
        // JSESSIONID=abc, t=x, l=de gives sessionCookieName "JSESSIONID" and requestCookies
        // "t=x;l=de".
        String loginID = getUsername();
        if( loginID == null )
        {
            try
            {
                HttpServletRequest request = SessionStore.getHttpServletRequest();
                Cookie[] cookies = request.getCookies();
                if (cookies != null)
                {
                    String sessionId = request.getSession().getId();
                    String requestCookies = null;
                    for( Cookie cookie : cookies )
                    {
                        // A cookie only counts as the session cookie when it is matched by value;
                        // if it comes after other cookies on the first call, those others are
                        // still added to the list.
                        if( sessionId.equals( cookie.getValue() ) )
                        {
                            sessionCookieName = cookie.getName();
                        }
                        else if( !cookie.getName().equals( sessionCookieName ) )
                        {
                            String part = cookie.getName() + "=" + cookie.getValue();
                            if( requestCookies == null )
                            {
                                requestCookies = part;
                            }
                            else
                            {
                                requestCookies += ";" + part;
                            }
                        }
                    }
                    // Tries the script only when the browser cookies differ from the ones stored
                    // and from the last ones tried.
                    if( requestCookies != null && !requestCookies.equals( this.cookies ) && !requestCookies.equals( lastCookies ) )
                    {
                        String old = this.cookies;
                        // Both fields are set before the nested call, so the getLoginID call
                        // inside transferClientLoginData sees equal cookies and does not start
                        // another attempt.
                        this.cookies = requestCookies;
                        lastCookies = requestCookies;
                        transferClientLoginData( request, null );
                        loginID = loginData.getProperty( "username" );
                        if( loginID == null )
                        {
                            // After a failed login the old cookies come back, but lastCookies
                            // keeps the failed set so it is not tried again.
                            this.cookies = old;
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                // ignore
            }
        }
        return loginID;
    }

    @Override
    public boolean supportsRoles()
    {
        return true;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // An unknown role triggers a new call to the script, which now receives the role name
        // among requestedRoles. This happens only while cookies or a header exist to identify the
        // user.
        String value = loginData.getProperty( role );
        if( value == null && (cookies != null || authHeader != null) )
        {
            // request role information
            requestedRoles.add( role );
            try
            {
                HttpURLConnection conn = (HttpURLConnection)loginUrl.openConnection();
                performLogin( conn );
            }
            catch( Exception ex )
            {
                LOGGER.error( ex );
                return false;
            }
            value = loginData.getProperty( role );
        }

        if( value == null )
        {
            return false;
        }
        // Values: "TRUE" gives true, "1" or "-3" gives true, "0" gives false, and a non-number
        // such as "yes" fails parsing and gives false.
        if( "true".equalsIgnoreCase( value ) )
        {
            return true;
        }
        try
        {
            int roleValue = Integer.parseInt( value );
            return roleValue != 0;
        }
        catch( Throwable t )
        {
            // ignore
        }
        return false;
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        HttpURLConnection conn[] = new HttpURLConnection[1];
        // Read before requestLoginPage, because performLogin clears loginData and would hide a
        // user who was already logged in.
        boolean isReAuthentication = getUsername() != null;
        try
        {
            // requestLoginPage never returns normally, so the outcome is always decided by one of
            // the catch blocks below.
            requestLoginPage( conn );
        }
        catch( LoginRedirectException ex )
        {
            // The "viewer" parameter value "java2" gets a fixed 403 page instead of the script's
            // login form.
            String userAgent = request.getParameter( "viewer" );
            if( "java2".equals( userAgent ) )
            {
                // unable to read headers and errors. The session is invalid and should be recreated in the app viewer
                if( response != null )
                {
                    try
                    {
                        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                        response.setContentType( "text/html" );
                        byte[] data =
                            "<html><head><title>Unauthorized</title></head><body><h1>403 Forbidden (External formular authentication required)</h1><p>You are not allowed to access this content. Please log in again.</p></body></html>"
                                .getBytes( "UTF-8" );
                        response.setContentLength( data.length );
                        ServletOutputStream os = response.getOutputStream();
                        os.write( data );
                        os.flush();
                    }
                    catch( IOException ex2 )
                    {
                        LOGGER.error( ex2 );
                    }
                }
            }
            else
            {
                try
                {
                    ex.writeLoginPage( this, request, response, isReAuthentication );
                }
                catch( IOException ex2 )
                {
                    handleError( ex2, request, response );
                }
            }
        }
        catch( InvalidPropertiesFormatException ex )
        {
            // InvalidPropertiesFormatException extends IOException, so it must be caught before
            // the general IOException block; a reply that cannot be parsed then becomes an error
            // page, not a forwarded response.
            handleError( ex, request, response );
        }
        catch( IOException ex )
        {
            // could be a trust error, login error ...
            try
            {
                // A 401 or other error status from the script shows up here as an IOException from
                // getInputStream; its headers and body are passed on to the browser.
                forwardResponse( conn[0], response );
            }
            catch( IOException ex2 )
            {
                handleError( ex2, request, response );
            }
        }
        catch( Throwable t )
        {
            handleError( t, request, response );
        }
    }

    /**
     * check for login
     * 
     * @param conn[]
     * @throws IOException
     * @throws LoginRedirectException
     */
    public void requestLoginPage( HttpURLConnection[] conn ) throws IOException, LoginRedirectException
    {
        // Credentials are cleared first, so the script is called anonymously and should answer
        // with 401 or a login form.
        cookies = null;
        authHeader = null;

        conn[0] = (HttpURLConnection)loginUrl.openConnection();
        performLogin( conn[0] );
        // The script answered with readable properties without asking for credentials; the state
        // is reset and the result is reported as a configuration error.
        loginData.clear();
        cookies = null;
        authHeader = null;
        if( loginUrl.getPath().endsWith( "/LoginServlet" ) )
        {
            throw new IllegalStateException(
                "The LoginServlet does not request login information (no HTTP status code 401). The current request requires a login. You need to set a login script or change the deployment configuration of the LoginServlet." );
        }
        throw new IllegalStateException( "The login script \"" + loginUrl
            + "\" does not request login information (no HTTP status code 401)." );
    }

    /**
     * Handle the error and show the result to the user
     */
    private static void handleError( Throwable ex, HttpServletRequest request, HttpServletResponse response )
    {
        LOGGER.error( ex );
        ServletErrorHandler.sendErrorPage( request, response, ex );
    }

    public static void applyTrustSettings( HttpURLConnection conn, boolean trustAll ) throws IOException
    {
        if( trustAll )
        {
            // Without trustAll the connection keeps its default certificate handling.
            TrustAllTrustManager.trustAllCerticates( conn, false );
        }
    }

    /**
     * forward http data.
     * 
     * @param connection the server to access
     * @param response the response of this request
     * @throws IOException
     */
    private void forwardResponse( HttpURLConnection connection, HttpServletResponse response ) throws IOException
    {
        // forward specific header
        cookies = extractCookies( connection );
        Map<String, List<String>> headers = connection.getHeaderFields();
        for( String key : headers.keySet() )
        {
            // Only the authentication challenge and the content headers are copied, so the browser
            // can answer the script's 401 and show its body correctly.
            if( "WWW-Authenticate" .equalsIgnoreCase( key )
                || "Content-Type" .equalsIgnoreCase( key )
                || "Content-Language" .equalsIgnoreCase( key ) )
            {
                response.setHeader( key, connection.getHeaderField( key ) );
                if( LOGGER.isDebug() )
                {
                    LOGGER.debug( key + "=" + connection.getHeaderField( key ) );
                }
            }
        }

        // get body
        ServletOutputStream os = response.getOutputStream();
        InputStream is = connection.getErrorStream();
        // available() > 0 is the test for a body; an error stream with no bytes buffered counts as
        // empty, and then only the status is passed on.
        if( is != null && is.available() > 0 )
        {
            // The status is set on the innermost response, bypassing any wrapper's setStatus.
            while( response instanceof HttpServletResponseWrapper )
            {
                response = (HttpServletResponse)((HttpServletResponseWrapper)response).getResponse();
            }
            response.setStatus( connection.getResponseCode() );

            IOFunctions.copyData( is, os );
        }
        else
        {
            response.setStatus( connection.getResponseCode() );
        }
        if( is != null )
        {
            is.close();
        }
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        // Works only in client mode (no form URL) with no known user, using the request's
        // Authorization header or the stored cookies; it returns true whether or not the login
        // succeeds, and failures are ignored.
        if( formUrl == null && getLoginID() == null )
        {
            try
            {
                HttpURLConnection conn = (HttpURLConnection)loginUrl.openConnection();
                authHeader = request.getHeader( "Authorization" );
                if( authHeader == null && cookies == null )
                {
                    return true; // unsupported login method
                }
                performLogin( conn );
            }
            catch( Exception ex )
            {
                // ignore
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        HttpURLConnection connection = null;
        IOException ex = null;
        try
        {
            connection = (HttpURLConnection)formUrl.openConnection();
            authHeader = request.getHeader( "Authorization" );
            // get authentication
            loginData.clear();
            // Posts every request parameter form-encoded, e.g. user="a b", pw="x" gives
            // "user=a+b&pw=x&" (trailing '&' included); redirects are not followed, so a 3xx reply
            // is read as-is.
            applyTrustSettings( connection, trustAll );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            connection.setAllowUserInteraction( false );
            connection.setInstanceFollowRedirects( false );
            UTF8StreamWriter writer = new UTF8StreamWriter( connection.getOutputStream() );
            Enumeration<String> paramNames = request.getParameterNames();
            while( paramNames.hasMoreElements() )
            {
                String key = paramNames.nextElement();
                String value = request.getParameter( key );
                if( "RequestPage" .equals( key ) )
                {
                    continue; // not required content
                }
                if( "cc__VIEWSTATE" .equals( key ) )
                {
                    key = "__VIEWSTATE"; // rename, this fixes .net applications
                }
                writer.append( URLEncoder.encode( key, "UTF8" ) ).append( '=' ).append( URLEncoder.encode( value, "UTF8" ) ).append( '&' );

            }
            writer.close();
            byte[] data;
            try( InputStream is = connection.getInputStream() )
            {
                data = IOFunctions.readBytes( is );
            }
            String newCookies = extractCookies( connection );
            if( newCookies != null )
            {
                cookies = newCookies;
            }
            try
            {
                // Success means the reply parsed as XML properties; loginData then holds the user
                // and roles.
                loginData.loadFromXML( new ByteArrayInputStream( data ) );
                return true;
            }
            catch( InvalidPropertiesFormatException itp )
            {
                // A reply that is not XML but came with cookies is treated as a step in the
                // handshake: the cookies are replayed to the login URL and that result is used.
                if( cookies != null )
                {
                    // try to get header from handshake. This could be a redirect to get the cookies
                    connection = (HttpURLConnection)loginUrl.openConnection();
                    performLogin( connection );
                    return true;
                }

                // A reply that looks like a login form raises LoginRedirectException, which shows
                // the form again; otherwise an "auth.failed" message header is added and the parse
                // error is rethrown.
                LoginRedirectException.throwIfLoginForm( data, connection.getContentType() );

                // show error
                response.addHeader( LoginRedirectException.AUTH_MESSAGE_HEADER, EncodingFunctions.encodeUrlParameter(
                    LoginApiAccessor.I18N.getMsg( "auth.failed" ) ) );
                LOGGER.debug( itp );
                throw itp;
            }

        }
        catch( LoginRedirectException lre )
        {
            try
            {
                lre.writeLoginPage( this, request, response, false );
            }
            catch( IOException ex2 )
            {
                ex = ex2;
            }
        }
        catch( InvalidPropertiesFormatException ex2 )
        {
            ex = ex2;
        }
        catch( IOException ex2 )
        {
            try
            {
                forwardResponse( connection, response );
            }
            catch( IOException exforward )
            {
                ex = exforward;
            }
        }
        // Each path that failed and was not handled by showing a form or forwarding the reply ends
        // in an error page; the method returns false whenever the login did not succeed.
        if( ex != null )
        {
            IllegalStateException ex2 =
                new IllegalStateException( "Error while connecting to login script. \"" + loginUrl + "\"", ex );
            LOGGER.error( ex2 );
            ServletErrorHandler.sendErrorPage( request, response, ex2 );
        }
        return false;
    }

    @Override
    public boolean supportsFormLogin()
    {
        // True once setFormUrl has run.
        return formUrl != null;
    }

    /**
     * Set the url to transfer user data. This login will use the transferFormLoginData to transfer data and not transferClientLoginData.
     * 
     * @param urlBase the web application base url or the full form url.
     * @throws MalformedURLException
     */
    void setFormUrl( String urlBase ) throws MalformedURLException
    {
        formUrl = new URL( loginUrl, urlBase );
    }

    /**
     * Perform a single login
     * 
     * @param conn
     * @throws IOException
     * @throws LoginRedirectException
     */
    @SuppressWarnings("deprecation")
    private void performLogin( HttpURLConnection conn ) throws IOException, LoginRedirectException
    {
        // Cleared first, so a failed call leaves no stale user or roles behind.
        loginData.clear();
        applyTrustSettings( conn, trustAll );
        conn.setAllowUserInteraction( false );
        if( cookies != null )
        {
            conn.setRequestProperty( "Cookie", cookies );
        }
        else if( authHeader != null )
        {
            conn.setRequestProperty( "Authorization", authHeader );
        }
        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        // Requested roles make this a POST with empty values, e.g. {admin, sales} gives
        // "admin=&sales=&" in set order; with no roles the call is sent without a body.
        if( requestedRoles.size() > 0 )
        {
            conn.setDoOutput( true );
            UTF8StreamWriter writer = new UTF8StreamWriter( conn.getOutputStream() );
            for( String value : requestedRoles )
            {
                writer.append( URLEncoder.encode( value, "UTF8" ) );
                writer.append( "=&" );
            }
            writer.close();
        }
        byte[] data;
        // getInputStream throws IOException for error statuses such as 401, before cookies or
        // properties are updated.
        try( InputStream in = conn.getInputStream() )
        {
            data = IOFunctions.readBytes( in );
        }
        String newCookies = extractCookies( conn );
        // Cookies are replaced only when the reply sets new ones, so a reply without Set-Cookie
        // keeps the current session.
        if( newCookies != null )
        {
            cookies = newCookies;
        }
        try
        {
            loginData.loadFromXML( new ByteArrayInputStream( data ) );
        }
        catch( InvalidPropertiesFormatException ex )
        {
            // A non-XML reply that is a login form becomes LoginRedirectException; any other
            // non-XML reply is logged and rethrown as a parse error.
            LoginRedirectException.throwIfLoginForm( data, conn.getContentType() );
            LOGGER.error( ex );
            throw ex;
        }
    }

    /**
     * Extract cookies.
     * 
     * @param conn
     * @return the raw cookie data
     */
    private static @Nullable String extractCookies( @Nonnull HttpURLConnection conn )
    {
        // Keeps only name=value pairs: "sid=1; Path=/" gives "sid=1", and several cookies are
        // joined with ';'.
        String cookiesHeaders = conn.getHeaderField( "Set-Cookie" );
        if( cookiesHeaders == null )
        {
            return null;
        }

        try
        {
            List<HttpCookie> cookies = HttpCookie.parse( cookiesHeaders );
            String result = null;
            for( HttpCookie cookie : cookies )
            {
                String part = cookie.getName() + "=" + cookie.getValue();
                if( result == null )
                {
                    result = part;
                }
                else
                {
                    result += ";" + part;
                }
            }
            return result;
        }
        catch( Exception ex )
        {
            // ignored
        }
        return null;
    }

}
