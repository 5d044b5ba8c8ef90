/*
 * Tests the login with the application's own accounts and its settings page. One host is started
 * for the whole class from properties that seed an active and a deactivated account with the same
 * password. All tests share that host, so settings applied in settingsPage would be seen by any
 * test that runs after it. Requests go through send, which adds Basic credentials and a POST body
 * only when they are given.
 */
package com.inet.authentication.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.standin.Host;

/**
 * Drives the login with the application's own accounts (source "product") and its settings page in the started
 * host: the accounts alice (active) and dave (deactivated) are seeded from the start-up settings.
 */
public class ProductLoginTest
{
    /**
     * Static because BeforeAll and AfterAll run once per class.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception
    {
        Properties props = new Properties();
        props.setProperty( "login.1", "product" );
        props.setProperty( "user.alice.password", "pw" );
        props.setProperty( "user.dave.password", "pw" );
        props.setProperty( "user.dave.active", "false" );
        host = new Host( props ).load( new ProductAuthenticationServerPlugin() ).start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        host.stop();
    }

    /**
     * A null user sends no Authorization header and a null body makes a GET. Each call uses a new
     * client, so no session carries over between calls.
     */
    private static HttpResponse<String> send( String path, String user, String password, String body ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url( path ) ) );
        if( user != null )
        {
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        if( body != null )
        {
            request.POST( HttpRequest.BodyPublishers.ofString( body ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void loginWithOwnAccount() throws Exception
    {
        HttpResponse<String> response = send( "/", "alice", "pw", null );
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.body().contains( "user: alice\n" ), response.body() );
        assertTrue( response.body().contains( "login source: product\n" ), response.body() );
        // The same account with a wrong password is refused with 401.
        assertEquals( 401, send( "/", "alice", "wrong", null ).statusCode() );
    }

    @Test
    void deactivatedAccountIsToldWhy() throws Exception
    {
        HttpResponse<String> response = send( "/", "dave", "pw", null );
        assertEquals( 401, response.statusCode() );
        // With the right password, a deactivated account gets a 401 whose body names the reason.
        assertTrue( response.body().contains( "The user account of dave is deactivated." ), response.body() );
        // With a wrong password the deactivation is not revealed, so the reason appears only once
        // the password is right.
        assertFalse( send( "/", "dave", "wrong", null ).body().contains( "deactivated" ) );
    }

    private static JsonObject json( HttpResponse<String> response )
    {
        return JsonParser.parseString( response.body() ).getAsJsonObject();
    }

    /**
     * Finds a setting by key in the properties array of a settings page; a missing key fails with
     * the whole page in the message.
     */
    private static JsonObject property( JsonObject page, String key )
    {
        for( JsonElement property : page.getAsJsonArray( "properties" ) )
        {
            if( key.equals( property.getAsJsonObject().get( "key" ).getAsString() ) )
            {
                return property.getAsJsonObject();
            }
        }
        throw new AssertionError( key + " missing in " + page );
    }

    @Test
    void settingsPage() throws Exception
    {
        JsonObject page = json( send( "/host/config?key=product.action", null, null, null ) );
        // The strength setting offers four choices, and the length defaults to 8.
        assertEquals( 4, property( page, "minimumPasswordStrength" ).getAsJsonArray( "values" ).size(), page.toString() );
        assertEquals( "8", property( page, "minimumPasswordLength" ).get( "value" ).getAsString() );
        // registration is allowed (the default of authentication.allownewuser): userCanRegister enabled, note hidden
        assertTrue( property( page, "userCanRegister" ).get( "enabled" ).getAsBoolean() );
        assertFalse( property( page, "product.action.register_disabled" ).get( "visible" ).getAsBoolean() );
        // Passing allownewuser=false as a query parameter shows the page as it looks when
        // registration is not allowed: the option is disabled and the note is visible.
        page = json( send( "/host/config?key=product.action&authentication.allownewuser=false", null, null, null ) );
        assertFalse( property( page, "userCanRegister" ).get( "enabled" ).getAsBoolean() );
        assertTrue( property( page, "product.action.register_disabled" ).get( "visible" ).getAsBoolean() );

        // A negative length is refused with 400 and a message saying why.
        HttpResponse<String> negative = send( "/host/config/apply?key=product.action", null, null, "{\"minimumPasswordLength\":\"-1\"}" );
        assertEquals( 400, negative.statusCode() );
        assertTrue( negative.body().contains( "The minimum password length must not be negative." ), negative.body() );
        JsonObject applied = json( send( "/host/config/apply?key=product.action", null, null,
                                         "{\"userCanRegister\":\"false\",\"minimumPasswordLength\":\"10\",\"other\":\"x\"}" ) )
                        .getAsJsonObject( "settings" );
        // The answer holds exactly the three known settings. The extra key other is dropped, the
        // strength setting is present although it was not sent, and the TreeSet makes the order
        // fixed.
        assertEquals( "[minimumPasswordLength, minimumPasswordStrength, userCanRegister]", new TreeSet<>( applied.keySet() ).toString() );
        assertEquals( "10", applied.get( "minimumPasswordLength" ).getAsString() );
    }
}
