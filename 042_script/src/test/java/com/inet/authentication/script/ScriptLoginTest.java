package com.inet.authentication.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.standin.Host;
import com.inet.standin.script.LoginScriptServer;

/**
 * Drives the login through the customer's login script (the stand-in {@link LoginScriptServer}, once answering
 * with a Basic challenge, once with a login form) and the login of the servlet container in the started host.
 */
public class ScriptLoginTest
{
    private static Path users;

    private static LoginScriptServer basicScript;

    private static LoginScriptServer formScript;

    @BeforeAll
    static void startScripts() throws Exception
    {
        users = Files.createTempFile( "script", ".users" );
        Files.writeString( users, "carol: carol-pw, admin, user\n" );
        basicScript = new LoginScriptServer( users, false ).start( 0 );
        formScript = new LoginScriptServer( users, true ).start( 0 );
    }

    @AfterAll
    static void stopScripts() throws Exception
    {
        basicScript.stop();
        formScript.stop();
        Files.delete( users );
    }

    /**
     * Starts the host with the script plugin and one login method.
     * @param method the provider of the login method
     * @param loginUrl the URL of the login script, or null
     * @param more more start-up settings, as name and value
     * @return the host
     */
    private static Host start( String method, String loginUrl, String... more ) throws Exception
    {
        Properties props = new Properties();
        props.setProperty( "login.1", method );
        if( loginUrl != null )
        {
            props.setProperty( "login.1.external.loginurl", loginUrl );
        }
        props.setProperty( "login.roles", "admin, user, guest" );
        for( int i = 0; i < more.length; i += 2 )
        {
            props.setProperty( more[i], more[i + 1] );
        }
        return new Host( props ).load( new ScriptAuthenticationServerPlugin() ).start();
    }

    private static HttpResponse<String> get( HttpClient client, String url, String user, String password ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url ) );
        if( user != null )
        {
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String post( Host host, String path, String form ) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                                         .POST( HttpRequest.BodyPublishers.ofString( form ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    /** Jobs 1 and 3: Basic login through the script; the roles on the page are those the script grants. */
    @Test
    void basicLoginWithRolesOfScript() throws Exception
    {
        Host host = start( "external", basicScript.getUrl(), "login.1.external.basicsupport", "Only" );
        try
        {
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> response = get( client, host.url( "/" ), "carol", "carol-pw" );
            assertTrue( response.body().contains( "user: carol\n" ), response.body() );
            assertTrue( response.body().contains( "login source: system\n" ), response.body() );
            // admin and user come with the login data, guest is asked by POST and refused
            assertTrue( response.body().contains( "roles: admin, user\n" ), response.body() );
            HttpResponse<String> wrong = get( client, host.url( "/" ), "carol", "wrong" );
            assertEquals( 401, wrong.statusCode() );
            assertEquals( "Basic realm=\"Login script\"", wrong.headers().firstValue( "WWW-Authenticate" ).orElse( null ) );
        }
        finally
        {
            host.stop();
        }
    }

    /** Job 2: the script's login form is shown with its action rewritten to the host's form login. */
    @Test
    void formLogin() throws Exception
    {
        Host host = start( "external", formScript.getUrl() );
        try
        {
            HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
            String form = get( client, host.url( "/page" ), null, null ).body();
            Matcher action = Pattern.compile( "action=\"([^\"]*)\"" ).matcher( form );
            assertTrue( action.find() && form.contains( "type=\"password\"" ), form );
            assertEquals( host.url( "/formlogin?RequestPage=%2Fpage" ), action.group( 1 ) );
            HttpResponse<String> posted = client.send( HttpRequest.newBuilder( URI.create( action.group( 1 ) ) )
                                                                  .header( "Content-Type", "application/x-www-form-urlencoded" )
                                                                  .POST( HttpRequest.BodyPublishers.ofString( "username=carol&password=carol-pw" ) ).build(),
                                                       HttpResponse.BodyHandlers.ofString() );
            assertEquals( 302, posted.statusCode(), posted.body() );
            assertEquals( host.url( "/page" ), posted.headers().firstValue( "Location" ).orElse( null ) );
            assertTrue( get( client, host.url( "/page" ), null, null ).body().contains( "user: carol\n" ) );
        }
        finally
        {
            host.stop();
        }
    }

    /** Job 4: with the host's servlet-filter setting the "internal" login takes the user the container authenticated. */
    @Test
    void internalLoginOfServletContainer() throws Exception
    {
        Host host = start( "internal", null, "realm.file", users.toString(), "servletfilter", "com.example.SingleSignOnFilter" );
        try
        {
            HttpClient client = HttpClient.newHttpClient();
            String page = get( client, host.url( "/" ), "carol", "carol-pw" ).body();
            assertTrue( page.contains( "user: carol\n" ) && page.contains( "roles: admin, user\n" ), page );
            assertEquals( 401, get( client, host.url( "/" ), "carol", "wrong" ).statusCode() );
        }
        finally
        {
            host.stop();
        }
    }

    /** Job 5: validate probes the script, applySettings works out its Basic support. */
    @Test
    void settingsProbeTheScript() throws Exception
    {
        Host host = start( "external", basicScript.getUrl() );
        try
        {
            String validate = "/host/config/validate?key=system.action";
            assertTrue( post( host, validate, "logintype=external&external.loginurl=" + basicScript.getUrl() ).contains( "\"messages\": []" ) );
            assertTrue( post( host, validate, "logintype=external&external.loginurl=" + formScript.getUrl() ).contains( "answers with a login form" ) );
            assertTrue( post( host, validate, "logintype=external&external.loginurl=" + basicScript.getUrl() + "x" ).contains( "not found (HTTP 404)" ) );
            assertTrue( post( host, validate, "logintype=external&external.loginurl=" + host.url( "/host/config" ) ).contains( "(HTTP 200)" ) );
            String applied = post( host, "/host/config/apply?key=system.action", "logintype=external&external.loginurl=" + basicScript.getUrl() );
            assertTrue( applied.contains( "\"external.basicsupport\": \"Only\"" ), applied );
        }
        finally
        {
            host.stop();
        }
    }
}
