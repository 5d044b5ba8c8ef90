/*
 * Runs the host with the password-file login, two-factor and the Duo Push plugin against a local
 * DuoServer with its own key, secret and trust store, and checks the Duo settings page, the
 * enrolment on the forced set-up page and the login with an approved, denied or bypassed push. One
 * DuoServer serves every test, while each test starts its own host through start and stops it
 * afterwards. A session is an HttpClient with its own CookieManager, so a new client means a new
 * session and a new push. Steps that end in "WAITING" or "SUCCESS" rely on the DuoServer calls
 * between the polls (activate, answer, bypass).
 */
package com.inet.authentication.duopush;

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
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.passwordfile.PasswordFileAuthServerPlugin;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.standin.Host;
import com.inet.standin.duo.DuoServer;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Drives the Duo Push second factor through the plugin in the started host, against the Duo stand-in (HTTPS,
 * trusted through the host's settings): the settings check, the enrolment on the forced set-up page and the login.
 */
public class DuoPushTest {

    private static final String IKEY = "DITESTINTEGRATION001";

    private static final String SKEY = "testsecret";

    private static DuoServer duo;

    /**
     * A new directory for each test; start writes the password file for alice into it.
     */
    @TempDir
    Path dir;

    private Host host;

    private HttpClient client;

    @BeforeAll
    static void startDuo( @TempDir Path trust ) throws Exception {
        duo = new DuoServer( IKEY, SKEY ).start( 0, trust.resolve( "duo-truststore.p12" ) );
    }

    @AfterAll
    static void stopDuo() {
        duo.stop();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Starts the host with the password file login (alice / wonderland), two-factor and Duo Push.
     */
    private void start( String... more ) throws Exception {
        Properties props = new Properties();
        props.setProperty( "login.1", "passwordfile" );
        props.setProperty( "login.1.passwordfile.path", Files.writeString( dir.resolve( "users.passwords" ), "alice:wonderland\n" ).toString() );
        props.setProperty( "user.alice.logins", "passwordfile" );
        props.setProperty( "duopush.key", IKEY );
        props.setProperty( "duopush.secret", SKEY );
        props.setProperty( "duopush.host", duo.getHost() );
        props.setProperty( "javax.net.ssl.trustStore", duo.getTrustStore().toString() );
        props.setProperty( "javax.net.ssl.trustStorePassword", DuoServer.TRUSTSTORE_PASSWORD );
        // Extra settings come as key and value in turn, so an odd count of arguments fails on
        // more[i + 1].
        for( int i = 0; i < more.length; i += 2 ) {
            props.setProperty( more[i], more[i + 1] );
        }
        host = new Host( props ).load( new PasswordFileAuthServerPlugin(), new TwoFactorAuthenticationServerPlugin(), new DuoPushServerPlugin() ).start();
        // A fresh CookieManager keeps the session cookie that login earns, so later posts in the
        // test act as the logged-in session.
        client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build(); // after the host took the TLS settings
    }

    private HttpResponse<String> post( String path, String json ) throws Exception {
        return client.send( HttpRequest.newBuilder( URI.create( host.url( path ) ) ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build(),
                            HttpResponse.BodyHandlers.ofString() );
    }

    private JsonObject call( String path, String json ) throws Exception {
        HttpResponse<String> response = post( path, json );
        // The body is the assertion message, so a failed call shows the host's error text.
        assertEquals( 200, response.statusCode(), response.body() );
        return JsonParser.parseString( response.body() ).getAsJsonObject();
    }

    private String get( String path ) throws Exception {
        return client.send( HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Accept", "text/html" ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * Logs alice in with her password (HTTP Digest) and returns the page the host answers a browser.
     */
    private HttpResponse<String> login() throws Exception {
        // A first request without credentials only fetches the Digest challenge; if the header is
        // missing, the empty string makes param fail with the header text.
        HttpResponse<String> challenge = client.send( HttpRequest.newBuilder( URI.create( host.url( "/page" ) ) ).build(), HttpResponse.BodyHandlers.ofString() );
        String header = challenge.headers().firstValue( "WWW-Authenticate" ).orElse( "" );
        String realm = param( header, "realm" );
        String nonce = param( header, "nonce" );
        // Digest response: the hash of "user:realm:password" is joined with the nonce, the fixed
        // nonce count 00000001, the client nonce c0ffee, the qop "auth" and the hash of
        // "GET:/page", then hashed again; these same fixed values must appear in the header below.
        String response = md5( md5( "alice:" + realm + ":wonderland" ) + ':' + nonce + ":00000001:c0ffee:auth:" + md5( "GET:/page" ) );
        String authorization = "Digest username=\"alice\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/page\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + '"';
        return client.send( HttpRequest.newBuilder( URI.create( host.url( "/page" ) ) ).header( "Authorization", authorization ).header( "Accept", "text/html" ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String param( String text, String name ) {
        // Takes the first quoted value of name="..." in the header; a missing parameter fails the
        // assertion.
        Matcher matcher = Pattern.compile( name + "=\"([^\"]*)\"" ).matcher( text );
        assertTrue( matcher.find(), text );
        return matcher.group( 1 );
    }

    private static String md5( String text ) throws Exception {
        // Lowercase hex of the MD5 over the UTF-8 bytes, the form Digest compares.
        return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    @Test
    void settingsCheckTheServiceAndReportAWrongSecret() throws Exception {
        start();
        String page = get( "/host/config?key=group.duopush" );
        assertTrue( page.contains( "\"duopush.key\"" ) && page.contains( "\"duopush.secret\"" ) && page.contains( "\"duopush.host\"" ), page );

        // The %s is filled once with the right secret and once with "wrong", so only the secret
        // differs between the two validations.
        String values = "{\"duopush.key\":\"" + IKEY + "\",\"duopush.secret\":\"%s\",\"duopush.host\":\"" + duo.getHost() + "\"}";
        HttpResponse<String> right = post( "/host/config/validate?key=category.duopush", String.format( values, SKEY ) );
        // No validation messages means the service accepted the key, secret and host.
        assertEquals( 0, JsonParser.parseString( right.body() ).getAsJsonObject().getAsJsonArray( "messages" ).size(), right.body() );
        JsonObject wrong = JsonParser.parseString( post( "/host/config/validate?key=category.duopush", String.format( values, "wrong" ) ).body() )
                                     .getAsJsonObject().getAsJsonArray( "messages" ).get( 0 ).getAsJsonObject();
        assertEquals( "Invalid", wrong.get( "type" ).getAsString() );
        assertTrue( wrong.get( "message" ).getAsString().contains( "Invalid signature in request credentials" ), wrong.toString() );
    }

    @Test
    void enrolmentOnTheForcedSetupIsVerifiedAndSaved() throws Exception {
        // With two-factor forced, alice's password login leads to the set-up page instead of the
        // content.
        start( "force.two.factor", "true" );
        assertTrue( login().body().contains( "id=\"forcetwofactor\"" ) );
        String path = "/login/forcetwofactor?method=";
        JsonObject started = call( path + "usersandgroups.startnewtwofactor", "{\"providerKey\":\"duopush\"}" );
        String snippet = started.get( "twoFactorHtmlSnippet" ).getAsString();
        assertTrue( snippet.contains( "<img src='https://" + duo.getHost() + "/frame/qr?value=" ), snippet );
        // The 20-character activation code sits in the QR image's value attribute; it is handed to
        // DuoServer.activate as if scanned.
        Matcher code = Pattern.compile( "value='([A-Z0-9]{20})'" ).matcher( snippet );
        assertTrue( code.find(), snippet );
        // Before the activation the enrolment is still open, so the poll reports WAITING.
        assertEquals( "WAITING", call( path + "duopush.poll", "" ).get( "status" ).getAsString() );

        assertEquals( 1, duo.activate( code.group( 1 ) ) ); // the phone activates Duo Mobile
        assertEquals( "SUCCESS", call( path + "duopush.poll", "" ).get( "status" ).getAsString() );
        // The setting carries the twoFactorData of the start call, the same value later looked for
        // in the stored field.
        String setting = "{\"provider\":\"duopush\",\"data\":\"" + started.get( "twoFactorData" ).getAsString() + "\"}";
        // The code is empty: the confirmation comes from the poll that Duo reported, not from a
        // typed code.
        assertTrue( call( path + "twofactor.verifycode", "{\"setting\":" + setting + ",\"code\":\"\"}" ).get( "valid" ).getAsBoolean() );
        assertTrue( call( path + "twofactor.savesetting", "{\"setting\":" + setting + "}" ).get( "saved" ).getAsBoolean() );
        String stored = UserManager.getInstance().findActiveUserAccount( "passwordfile", "alice" ).getValue( FieldTwoFactor.INSTANCE );
        assertTrue( stored.contains( started.get( "twoFactorData" ).getAsString() ), stored );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    void loginWaitsForTheApprovedPushAndADeniedOneIsRefused() throws Exception {
        start();
        // Enrols alice outside the GUI by calling the provider's request method directly with the
        // same key, secret and host; the "response" map holds the activation_code and the user_id
        // used below.
        Map<String, Object> enrolled = (Map<String, Object>)DuoPushTwoFactorProvider.executeRequest( "POST", "/auth/v2/enroll", Map.of(), IKEY, SKEY, duo.getHost() ).get( "response" );
        duo.activate( (String)enrolled.get( "activation_code" ) );
        UserManager users = UserManager.getInstance();
        // A fixed setting id, so the verify body below can name it.
        String setting = "[{\"id\":\"duopushsetting00000000001\",\"provider\":\"duopush\",\"data\":\"" + enrolled.get( "user_id" ) + "\"}]";
        // The update ignores the old value and replaces alice's two-factor settings with this
        // single Duo setting.
        users.updateUserData( users.findActiveUserAccount( "passwordfile", "alice" ).getID(), FieldTwoFactor.INSTANCE, old -> setting );
        String path = "/login/twofactor?method=";
        String verify = "{\"id\":\"duopushsetting00000000001\",\"code\":\"\"}";

        assertTrue( login().body().contains( "id=\"twofactor\"" ) );
        assertEquals( "duopush", call( path + "twofactor.getactiveprovider", "{}" ).getAsJsonObject( "selectedProvider" ).get( "provider" ).getAsString() );
        // The push here comes only from the login and the provider lookup above, since no init is
        // called in this session.
        assertEquals( 1, duo.answer( null, false ) ); // the phone denies the push
        HttpResponse<String> denied = post( path + "duopush.poll", "" );
        // The poll turns the denial into a 400 with Duo's text, after which verification fails too
        // and the page still shows the two-factor form.
        assertEquals( 400, denied.statusCode() );
        assertTrue( denied.body().contains( "Login request denied." ), denied.body() );
        assertEquals( 400, post( path + "twofactor.verifytwofactor", verify ).statusCode() );
        assertTrue( get( "/page" ).contains( "id=\"twofactor\"" ) );

        client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build(); // a new session: a new push
        login();
        call( path + "twofactor.getactiveprovider", "{}" );
        // The reply key is spelled codeSnipped as the host returns it.
        assertTrue( call( path + "duopush.init", "" ).get( "codeSnipped" ).getAsString().contains( "Approve it in the Duo Mobile app" ) );
        assertEquals( "WAITING", call( path + "duopush.poll", "" ).get( "status" ).getAsString() );
        assertEquals( 1, duo.answer( null, true ) ); // the phone approves it
        assertEquals( "SUCCESS", call( path + "duopush.poll", "" ).get( "status" ).getAsString() );
        assertTrue( call( path + "twofactor.verifytwofactor", verify ).get( "valid" ).getAsBoolean() );
        assertTrue( get( "/page" ).contains( "user: alice" ) );

        // a new enrolment in this session waits for its own activation, not for the approved push
        call( "/remotegui/service?method=usersandgroups.startnewtwofactor", "{\"providerKey\":\"duopush\"}" );
        // Same session, new enrolment: the poll must not reuse the push approved above.
        assertEquals( "WAITING", call( "/remotegui/service?method=duopush.poll", "" ).get( "status" ).getAsString() );

        // a user whom Duo lets through (bypass status) logs in without a push
        assertEquals( 1, duo.bypass( (String)enrolled.get( "user_id" ), true ) );
        client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        login();
        call( path + "twofactor.getactiveprovider", "{}" );
        assertEquals( "SUCCESS", call( path + "duopush.poll", "" ).get( "status" ).getAsString() );
        assertTrue( call( path + "twofactor.verifytwofactor", verify ).get( "valid" ).getAsBoolean() );
        assertTrue( get( "/page" ).contains( "user: alice" ) );
    }
}
