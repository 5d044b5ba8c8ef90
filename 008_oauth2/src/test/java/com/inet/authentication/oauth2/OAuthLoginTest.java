package com.inet.authentication.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.standin.Host;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenRequest;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Exception;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

/**
 * Drives the OAuth2 / OpenID Connect login through the plugin in the started host, with mock-oauth2-server on
 * 127.0.0.1 as the OpenID Connect provider.
 */
public class OAuthLoginTest {

    private static MockOAuth2Server provider;

    private static String issuer;

    private Host host;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = new MockOAuth2Server();
        provider.start( InetAddress.getByName( "127.0.0.1" ), 0 );
        issuer = "http://127.0.0.1:" + provider.url( "/" ).port() + "/default";
    }

    @AfterAll
    static void stopProvider() {
        provider.shutdown();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Starts the host with OAuth login methods.
     * @param methods for each login method its logintype and further settings, as key, value, key, value ...
     */
    private void start( String[]... methods ) throws Exception {
        Properties props = new Properties();
        for( int i = 0; i < methods.length; i++ ) {
            String prefix = "login." + ( i + 1 );
            props.setProperty( prefix, "oauth" );
            props.setProperty( prefix + ".logintype", methods[i][0] );
            props.setProperty( prefix + ".client_id", "client-" + methods[i][0] );
            for( int k = 1; k < methods[i].length; k += 2 ) {
                props.setProperty( prefix + '.' + methods[i][k], methods[i][k + 1] );
            }
        }
        host = new Host( props ).load( new OAuthAuthenticationServerPlugin() ).start();
    }

    private void startOpenId() throws Exception {
        start( new String[] { "openid", "client_secret", "secret", "openid.baseurl", issuer } );
    }

    /** A request of a browser (it accepts HTML). */
    private HttpRequest.Builder page( String path ) {
        return HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Accept", "text/html" );
    }

    private static HttpResponse<String> send( HttpClient client, HttpRequest.Builder request ) throws Exception {
        return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private HttpResponse<String> post( String path, String json ) throws Exception {
        return send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( path ) ) ).POST( HttpRequest.BodyPublishers.ofString( json ) ) );
    }

    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> json( String text ) {
        return new Gson().fromJson( text, Map.class );
    }

    /** The keys of the messages that validating the settings gives. */
    private List<Object> validate( String json ) throws Exception {
        List<Object> keys = new java.util.ArrayList<>();
        for( Object message : (List<?>)json( post( "/host/config/validate?key=oauth.action", json ).body() ).get( "messages" ) ) {
            keys.add( ( (Map<?, ?>)message ).get( "key" ) );
        }
        return keys;
    }

    @Test
    void browserLoginWithOpenIdConnect() throws Exception {
        startOpenId();
        provider.enqueueCallback( new DefaultOAuth2TokenCallback( "default", "alice", "JWT", List.of( "client-openid" ),
                                                                  Map.of( "email", "alice@example.org", "given_name", "Alice", "family_name", "Smith",
                                                                          "roles", List.of( "Admin", "Staff" ) ), 3600 ) );
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).followRedirects( HttpClient.Redirect.NORMAL ).build();
        // the program sends the browser to the provider, which sends it back to /login/openid with code and state
        HttpResponse<String> callback = send( browser, page( "/start" ) );
        assertEquals( "/login/openid", callback.uri().getPath() );
        assertTrue( callback.body().contains( "URL='" + host.url( "/start" ) ), callback.body() );

        String start = send( browser, page( "/start" ) ).body();
        assertTrue( start.contains( "user: alice\n" ), start );
        assertTrue( start.contains( "login source: openid\n" ), start );
        assertTrue( start.contains( "roles: Admin, Staff" ) || start.contains( "roles: Staff, Admin" ), start );
        UserAccount account = UserManager.getInstance().findActiveUserAccount( "openid", "alice" );
        assertEquals( "alice@example.org", account.getValue( UsersAndGroups.FIELD_EMAIL ) );
        assertEquals( "Alice", account.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        assertEquals( "Smith", account.getValue( UsersAndGroups.FIELD_LASTNAME ) );
    }

    @Test
    void failedCallbackGetsTheErrorNotALogin() throws Exception {
        startOpenId();
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        HttpResponse<String> unknown = send( browser, page( "/login/openid?code=abc&state=unknown" ) );
        assertEquals( 500, unknown.statusCode() );
        assertTrue( unknown.body().contains( "Login failed for OpenID Connect" ) && unknown.body().contains( "Enable cookies" ), unknown.body() );

        HttpResponse<String> denied = send( browser, page( "/login/openid?state=x&error=access_denied&error_description=no+consent" ) );
        assertTrue( denied.body().contains( "refused by the user" ) && denied.body().contains( "description: no consent" ), denied.body() );
        assertFalse( send( browser, page( "/start" ) ).body().contains( "user:" ) );

        // the provider refuses the code at its token endpoint: the page gives the provider's error
        String authorize = send( browser, page( "/start" ) ).headers().firstValue( "Location" ).orElseThrow();
        String callback = send( browser, HttpRequest.newBuilder( URI.create( authorize ) ) ).headers().firstValue( "Location" ).orElseThrow();
        provider.enqueueCallback( new DefaultOAuth2TokenCallback( "default", "alice", "JWT", List.of( "client-openid" ), Map.of(), 3600 ) {
            @Override
            public String subject( TokenRequest request ) {
                throw new OAuth2Exception( OAuth2Error.INVALID_GRANT.setDescription( "authorization code expired" ), "expired" );
            }
        } );
        HttpResponse<String> refused = send( browser, HttpRequest.newBuilder( URI.create( callback ) ).header( "Accept", "text/html" ) );
        assertTrue( refused.body().contains( "authorization code expired" ) && !refused.body().contains( "Enable cookies" ), refused.body() );
    }

    @Test
    void bearerTokenLogsInWithoutSession() throws Exception {
        startOpenId();
        // an access token of the provider, as a client gets it (client credentials grant; the subject is the client)
        provider.enqueueCallback( new DefaultOAuth2TokenCallback( "default", "bob", "JWT", List.of( "client-openid" ), Map.of( "email", "bob@example.org", "name", "Bob Jones" ), 3600 ) );
        String tokenResponse = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( issuer + "/token" ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                                                                         .POST( HttpRequest.BodyPublishers.ofString( "grant_type=client_credentials&client_id=bob&client_secret=s&scope=openid" ) ) ).body();
        String token = (String)json( tokenResponse ).get( "access_token" );
        HttpResponse<String> api = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/api" ) ) ).header( "Authorization", "Bearer " + token ) );
        assertEquals( 200, api.statusCode() );
        assertTrue( api.body().contains( "user: bob\n" ) && api.body().contains( "login source: openid" ), api.body() );
        assertTrue( api.headers().allValues( "Set-Cookie" ).isEmpty(), api.headers().toString() );
        assertEquals( "Jones", UserManager.getInstance().findActiveUserAccount( "openid", "bob" ).getValue( UsersAndGroups.FIELD_LASTNAME ) );

        HttpResponse<String> wrong = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/api" ) ) ).header( "Authorization", "Bearer wrong" ) );
        assertEquals( 401, wrong.statusCode() );
    }

    @Test
    void settingsPage() throws Exception {
        startOpenId();
        Map<String, Object> structure = json( send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/host/config?key=oauth.action&logintype=apple" ) ) ) ).body() );
        Map<String, Map<String, Object>> properties = new HashMap<>();
        for( Object property : (List<?>)structure.get( "properties" ) ) {
            properties.put( (String)( (Map<?, ?>)property ).get( "key" ), (Map<String, Object>)property );
        }
        assertEquals( 7, ( (List<?>)properties.get( "logintype" ).get( "values" ) ).size() );
        assertEquals( host.url( "/login/apple" ), properties.get( "redirectURLapple" ).get( "value" ) );
        assertEquals( true, properties.get( "redirectURLapple" ).get( "visible" ) );
        assertEquals( false, properties.get( "redirectURLopenid" ).get( "visible" ) );
        assertEquals( false, properties.get( "client_secret" ).get( "visible" ) );
        assertEquals( true, properties.get( "apple.privatekey.file" ).get( "visible" ) );
        assertEquals( false, properties.get( "openid.baseurl" ).get( "visible" ) );

        assertEquals( List.of( "client_id" ), validate( "{\"client_id\":\"\"}" ) );
        assertEquals( List.of( "client_secret" ), validate( "{\"client_secret\":\"\"}" ) );
        assertEquals( List.of(), validate( "{}" ) ); // the live discovery at the provider passes
        assertEquals( List.of( "openid.baseurl" ), validate( "{\"openid.baseurl\":\"http://127.0.0.1:1/none\"}" ) );
        String apple = "{\"logintype\":\"apple\",\"apple.team.id\":\"T\",\"apple.key.id\":\"K\",\"apple.privatekey.file\":";
        assertEquals( List.of( "apple.privatekey.file" ), validate( apple + "\"bm8ga2V5\"}" ) ); // the test build of the client secret JWT
        assertEquals( List.of(), validate( apple + '"' + pem( KeyPairGenerator.getInstance( "EC" ).generateKeyPair() ) + "\"}" ) );

        HttpResponse<String> apply = post( "/host/config/apply?key=oauth.action",
                                           "{\"logintype\":\"adfs\",\"adfs.server\":\"adfs.example\",\"adfs.trustall\":\"true\",\"azure.tenant\":\"t\"}" );
        Map<?, ?> settings = (Map<?, ?>)json( apply.body() ).get( "settings" );
        assertEquals( "adfs.example", settings.get( "adfs.server" ) );
        assertEquals( "client-openid", settings.get( "client_id" ) );
        assertFalse( settings.containsKey( "azure.tenant" ) || settings.containsKey( "openid.baseurl" ), settings.toString() );
    }

    @Test
    void eachServerBuildsItsAuthenticationUrlAndTokenRequest() throws Exception {
        KeyPair appleKey = KeyPairGenerator.getInstance( "EC" ).generateKeyPair();
        String[][] servers = { { "google", "client_secret", "s" }, { "facebook", "client_secret", "s" }, { "azure", "client_secret", "s", "azure.tenant", "contoso" },
                               { "github", "client_secret", "s" }, { "adfs", "adfs.server", "127.0.0.1:9/", "adfs.trustall", "true" },
                               { "apple", "apple.team.id", "TEAM", "apple.key.id", "KEY1", "apple.privatekey.file", pem( appleKey ) } };
        start( servers );
        String[][] expected = { { "https://accounts.google.com/o/oauth2/v2/auth?", "https://www.googleapis.com/oauth2/v4/token" },
                                { "https://www.facebook.com/dialog/oauth?", "https://graph.facebook.com/oauth/access_token" },
                                { "https://login.microsoftonline.com/contoso/oauth2/v2.0/authorize?", "https://login.microsoftonline.com/contoso/oauth2/v2.0/token" },
                                { "https://github.com/login/oauth/authorize?", "https://github.com/login/oauth/access_token" },
                                { "https://127.0.0.1:9/adfs/oauth2/authorize?", "https://127.0.0.1:9/adfs/oauth2/token" },
                                { "https://appleid.apple.com/auth/authorize?", "https://appleid.apple.com/auth/token" } };
        for( int i = 0; i < servers.length; i++ ) {
            String name = servers[i][0];
            // the login button of the server: the program sends the browser to the server's authentication URL
            HttpResponse<String> login = send( HttpClient.newHttpClient(), page( "/login/" + name ) );
            assertEquals( 302, login.statusCode(), name );
            String location = login.headers().firstValue( "Location" ).orElse( "" );
            assertTrue( location.startsWith( expected[i][0] + "response_type=code&client_id=client-" + name ), location );
            assertTrue( location.contains( "&redirect_uri=" + host.url( "/login/" + name ).replace( ":", "%3A" ).replace( "/", "%2F" ) + "&scope=" ), location );

            Map<String, String> settings = new HashMap<>();
            settings.put( "logintype", name );
            settings.put( "client_id", "client-" + name );
            for( int k = 1; k < servers[i].length; k += 2 ) {
                settings.put( servers[i][k], servers[i][k + 1] );
            }
            AuthenticationDescription description = new OAuthAuthenticationProvider().getAuthenticationDescription( settings, false, false );
            OAuthServerDescription server = OAuthServerDescription.get( name );
            assertEquals( expected[i][1], server.getTokenURL( description ) );
            String tokenData = server.getTokenData( description, "http://127.0.0.1/login/" + name, "CODE" );
            assertTrue( tokenData.startsWith( "grant_type=authorization_code&code=CODE&redirect_uri=" ), tokenData );
            assertEquals( name.equals( "adfs" ), server.isTrustAllCerificates( description ), name );
            if( name.equals( "apple" ) ) {
                assertTrue( location.endsWith( "&response_mode=form_post" ) && location.contains( "&scope=name+email&" ), location );
                String secret = java.net.URLDecoder.decode( tokenData.substring( tokenData.indexOf( "&client_secret=" ) + 15 ), StandardCharsets.UTF_8 );
                Jws<Claims> jwt = Jwts.parser().verifyWith( appleKey.getPublic() ).build().parseSignedClaims( secret );
                assertEquals( "KEY1", jwt.getHeader().getKeyId() );
                assertEquals( "TEAM", jwt.getPayload().getIssuer() );
                assertEquals( "client-apple", jwt.getPayload().getSubject() );
                assertTrue( jwt.getPayload().getAudience().contains( "https://appleid.apple.com" ) );
            } else {
                // AD FS needs no client secret
                assertTrue( tokenData.endsWith( name.equals( "adfs" ) ? "&client_id=client-adfs" : "&client_id=client-" + name + "&client_secret=s" ), tokenData );
            }
        }
    }

    /**
     * The private key of a key pair as the content of an Apple .p8 file, Base64 encoded as the upload setting holds it.
     */
    private static String pem( KeyPair keyPair ) {
        String p8 = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString( keyPair.getPrivate().getEncoded() ) + "\n-----END PRIVATE KEY-----\n";
        return Base64.getEncoder().encodeToString( p8.getBytes( StandardCharsets.UTF_8 ) );
    }
}
