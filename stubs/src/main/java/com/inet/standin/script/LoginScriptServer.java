package com.inet.standin.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Outside-service stand-in: the customer's login script on an external web server (the URL of the setting
 * {@code external.loginurl}), not a real script. A small HTTP server on 127.0.0.1 that serves the script at
 * {@value #SCRIPT_PATH} and checks the user names and passwords of a users file.
 * <p>
 * The users file has one user a line, {@code name: password[, role ...]} (the realm file format of the servlet
 * container, so one file can serve both). The script answers:
 * <ul>
 * <li>without valid credentials: 401 with {@code WWW-Authenticate: Basic}, or, when started in form mode, an
 * HTML login form that posts {@code username} and {@code password} back to the script;</li>
 * <li>with valid credentials (an {@code Authorization: Basic} header, the session cookie {@value #COOKIE} of a
 * form login, or a posted form): a {@link Properties} XML answer with {@code username} and an entry
 * {@code true} for each role of the user;</li>
 * <li>role questions posted as {@code role1=&role2=&}: an entry {@code true} or {@code false} for each role
 * asked.</li>
 * </ul>
 * Start it by hand (after the build): {@code java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)"
 * com.inet.standin.script.LoginScriptServer USERSFILE [PORT] [form]}.
 */
public class LoginScriptServer
{

    /**
     * The path of the login script on this server.
     */
    public static final String SCRIPT_PATH = "/login/login.php";

    /**
     * The name of the session cookie that a form login sets.
     */
    public static final String COOKIE = "SCRIPTSESSION";

    private final Map<String, String[]> users = new LinkedHashMap<>();

    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private final boolean form;

    private Server server;

    /**
     * Creates the login script with the users of a users file.
     *
     * @param usersFile the users file, one {@code name: password[, role ...]} a line
     * @param form true to answer a missing login with an HTML login form instead of a Basic challenge
     * @throws IOException if the file can't be read
     */
    public LoginScriptServer( Path usersFile, boolean form ) throws IOException
    {
        this.form = form;
        Properties lines = new Properties();
        try( Reader reader = Files.newBufferedReader( usersFile, StandardCharsets.UTF_8 ) )
        {
            lines.load( reader );
        }
        for( String name : lines.stringPropertyNames() )
        {
            String[] values = lines.getProperty( name ).split( "\\s*,\\s*" );
            users.put( name, values );
        }
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port the port, 0 for any free port
     * @return this
     * @throws Exception if the port can't be opened
     */
    public LoginScriptServer start( int port ) throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath( "/" );
        context.addServlet( new ServletHolder( new HttpServlet()
        {
            @Override
            protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
            {
                handle( request, response );
            }
        } ), "/*" );
        server.setHandler( context );
        server.start();
        return this;
    }

    /**
     * Returns the URL of the login script, the value for the setting {@code external.loginurl}.
     *
     * @return the URL
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() + SCRIPT_PATH;
    }

    /**
     * Stops the server.
     *
     * @throws Exception if the stop fails
     */
    public void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Answers one request to the server.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if the answer can't be written
     */
    private void handle( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        if( !SCRIPT_PATH.equals( request.getRequestURI() ) )
        {
            send( response, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>" );
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        if( "POST".equals( request.getMethod() ) )
        {
            for( String name : Collections.list( request.getParameterNames() ) )
            {
                params.put( name, request.getParameter( name ) );
            }
        }
        String user;
        boolean formPosted = form && params.containsKey( "password" );
        if( formPosted )
        {
            user = check( params.get( "username" ), params.get( "password" ) );
            if( user != null )
            {
                String session = UUID.randomUUID().toString();
                sessions.put( session, user );
                response.addHeader( "Set-Cookie", COOKIE + "=" + session + "; Path=/" );
            }
        }
        else
        {
            user = userOfCookie( request.getHeader( "Cookie" ) );
            if( user == null )
            {
                user = userOfAuthorization( request.getHeader( "Authorization" ) );
            }
        }
        if( user == null )
        {
            if( form )
            {
                send( response, 200, "text/html", loginForm( formPosted ) );
            }
            else
            {
                response.setHeader( "WWW-Authenticate", "Basic realm=\"Login script\"" );
                send( response, 401, "text/html", "<html><body><h1>401 Unauthorized</h1></body></html>" );
            }
            return;
        }
        send( response, 200, "text/xml", loginData( user, params ) );
    }

    /**
     * Builds the XML answer for a logged-in user.
     *
     * @param user the user name
     * @param params the posted parameters; every name other than the form fields is a role question
     * @return the XML of the properties
     * @throws IOException if the XML can't be written
     */
    private String loginData( String user, Map<String, String> params ) throws IOException
    {
        Set<String> roles = new LinkedHashSet<>();
        String[] values = users.get( user );
        for( int i = 1; i < values.length; i++ )
        {
            roles.add( values[i] );
        }
        Properties data = new Properties();
        data.setProperty( "username", user );
        for( String role : roles )
        {
            data.setProperty( role, "true" );
        }
        for( String name : params.keySet() )
        {
            if( !"username".equals( name ) && !"password".equals( name ) )
            {
                data.setProperty( name, String.valueOf( roles.contains( name ) ) );
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.storeToXML( out, null, StandardCharsets.UTF_8 );
        return out.toString( StandardCharsets.UTF_8 );
    }

    /**
     * Returns the HTML login form of the script.
     *
     * @param failed true if a login with the form has just failed
     * @return the HTML
     */
    private static String loginForm( boolean failed )
    {
        return "<html><head><title>Login</title></head><body>" + ( failed ? "<p>Wrong user name or password.</p>" : "" )
            + "<form method=\"post\" action=\"login.php\">" //
            + "<p>User name: <input type=\"text\" name=\"username\"></p>" //
            + "<p>Password: <input type=\"password\" name=\"password\"></p>" //
            + "<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>";
    }

    /**
     * Checks a user name and password against the users file.
     *
     * @param user the user name
     * @param password the password
     * @return the user name, or null if they don't match
     */
    private String check( String user, String password )
    {
        String[] values = user == null ? null : users.get( user );
        return values != null && values[0].equals( password ) ? user : null;
    }

    /**
     * Returns the user of a form login session named in a Cookie header.
     *
     * @param cookieHeader the header, may be null
     * @return the user name, or null
     */
    private String userOfCookie( String cookieHeader )
    {
        if( cookieHeader == null )
        {
            return null;
        }
        for( String part : cookieHeader.split( "[;,]" ) )
        {
            String[] pair = part.trim().split( "=", 2 );
            if( pair.length == 2 && COOKIE.equals( pair[0] ) )
            {
                // a client may send the value quoted
                String user = sessions.get( pair[1].replace( "\"", "" ) );
                if( user != null )
                {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Returns the user of a Basic Authorization header.
     *
     * @param authorization the header, may be null
     * @return the user name, or null if missing or wrong
     */
    private String userOfAuthorization( String authorization )
    {
        if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) )
        {
            return null;
        }
        String decoded;
        try
        {
            decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException ex )
        {
            return null;
        }
        int colon = decoded.indexOf( ':' );
        return colon < 0 ? null : check( decoded.substring( 0, colon ), decoded.substring( colon + 1 ) );
    }

    /**
     * Sends an answer.
     *
     * @param response the response
     * @param status the HTTP status
     * @param contentType the content type
     * @param body the body
     * @throws IOException if the answer can't be written
     */
    private static void send( HttpServletResponse response, int status, String contentType, String body ) throws IOException
    {
        byte[] data = body.getBytes( StandardCharsets.UTF_8 );
        response.setStatus( status );
        response.setContentType( contentType + "; charset=UTF-8" );
        response.setContentLength( data.length );
        response.getOutputStream().write( data );
    }

    /**
     * Starts the login script by hand.
     *
     * @param args the users file, the port (default 8091) and {@code form} for the form mode
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception
    {
        if( args.length == 0 )
        {
            System.err.println( "usage: LoginScriptServer USERSFILE [PORT] [form]" );
            System.exit( 1 );
        }
        int port = args.length > 1 ? Integer.parseInt( args[1] ) : 8091;
        boolean form = args.length > 2 && "form".equals( args[2] );
        LoginScriptServer script = new LoginScriptServer( Path.of( args[0] ), form ).start( port );
        System.out.println( "Login script on " + script.getUrl() + ( form ? " (form login)" : " (Basic login)" ) );
    }
}
