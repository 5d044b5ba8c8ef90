package com.inet.authentication.oauth.ex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.authentication.oauth2.OAuthAuthenticationServerPlugin;
import com.inet.standin.Host;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

/**
 * Drives the sample OAuth server "supergit" (loaded beside the OAuth plugin) in the started host, with
 * mock-oauth2-server on 127.0.0.1 behind the sample's three URLs.
 */
public class OAuthExLoginTest {

    private static HttpResponse<String> send( HttpClient client, HttpRequest.Builder request ) throws Exception {
        return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void loginThroughTheSampleServer() throws Exception {
        MockOAuth2Server provider = new MockOAuth2Server();
        provider.start( InetAddress.getByName( "127.0.0.1" ), 0 );
        String supergit = "http://127.0.0.1:" + provider.url( "/" ).port() + "/supergit";
        Properties props = new Properties();
        props.setProperty( "login.1", "oauth" );
        props.setProperty( "login.1.logintype", "supergit" );
        props.setProperty( "login.1.client_id", "security" );
        props.setProperty( "login.1.client_secret", "secret" );
        props.setProperty( "login.1.supergit.authentication.server", supergit + "/authorize" );
        props.setProperty( "login.1.supergit.token.server", supergit + "/token" );
        props.setProperty( "login.1.supergit.userinfo.server", supergit + "/userinfo" );
        Host host = new Host( props ).load( new OAuthAuthenticationServerPlugin(), new OAuthExServerPlugin() ).start();
        try {
            // browser login: authentication and token URL
            provider.enqueueCallback( new DefaultOAuth2TokenCallback( "supergit", "carol", "JWT", List.of( "security" ), Map.of( "email", "carol@example.org" ), 3600 ) );
            HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).followRedirects( HttpClient.Redirect.NORMAL ).build();
            send( browser, HttpRequest.newBuilder( URI.create( host.url( "/start" ) ) ).header( "Accept", "text/html" ) );
            String page = send( browser, HttpRequest.newBuilder( URI.create( host.url( "/start" ) ) ).header( "Accept", "text/html" ) ).body();
            assertTrue( page.contains( "user: carol\n" ) && page.contains( "login source: supergit\n" ), page );

            // an access token of the provider: the user comes from the userinfo URL
            provider.enqueueCallback( new DefaultOAuth2TokenCallback( "supergit", "dave", "JWT", List.of( "security" ), Map.of( "name", "Dave Doe" ), 3600 ) );
            String tokens = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( supergit + "/token" ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                                                                        .POST( HttpRequest.BodyPublishers.ofString( "grant_type=client_credentials&client_id=dave&client_secret=s" ) ) ).body();
            String token = tokens.replaceAll( "(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1" );
            String api = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/api" ) ) ).header( "Authorization", "Bearer " + token ) ).body();
            assertTrue( api.contains( "user: dave\n" ) && api.contains( "account: Dave Doe" ), api );

            // the sample's settings show only for its login type
            String settings = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/host/config?key=oauth.action&logintype=google" ) ) ) ).body();
            assertTrue( settings.replaceAll( "\\s", "" ).contains( "\"key\":\"supergit.token.server\",\"type\":\"SimpleText\",\"displayName\":\"TokenURL\"" ), settings );
            assertTrue( settings.replaceAll( "\\s", "" ).matches( "(?s).*\"key\":\"supergit.token.server\"[^}]*\"visible\":false.*" ), settings );
            String messages = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/host/config/validate?key=oauth.action" ) ) )
                                                                           .POST( HttpRequest.BodyPublishers.ofString( "{\"supergit.token.server\":\"\"}" ) ) ).body();
            assertTrue( messages.replaceAll( "\\s", "" ).contains( "\"key\":\"supergit.token.server\"" ), messages );
            assertEquals( 1, messages.split( "\"key\"" ).length - 1, messages );
        } finally {
            host.stop();
            provider.shutdown();
        }
    }
}
