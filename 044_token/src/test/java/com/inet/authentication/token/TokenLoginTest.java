/*
 * Each test starts its own host with two password-file users, alice and bob, and grants the token
 * permission to alice only. Alice logs in with HTTP Digest, and her session is used to create
 * tokens through the service method and the users endpoint. Fresh clients without a session then
 * send those tokens in Authorization headers, and the tests check the status and the page's user
 * and login-source lines. Other tests call BearerTokenService and TokenManager directly and read
 * the stored login settings back from UserManager. The host field is shared with the @AfterEach
 * stop, so a test that stops the host itself must null it.
 */
package com.inet.authentication.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.passwordfile.PasswordFileAuthServerPlugin;
import com.inet.authentication.token.api.BearerTokenService;
import com.inet.authentication.token.server.TokenManager;
import com.inet.authentication.token.server.bearer.TokenLoginData;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.standin.Host;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Drives the Bearer and HMAC token logins, the token field and the BearerTokenService through the plugin in the
 * started host. alice holds the token permission, bob does not; both log in with the password file (Digest).
 * A web API context "orders" (/api/orders) is the one token permission offered.
 */
public class TokenLoginTest {

    /**
     * JUnit gives each test its own directory, so each start writes a fresh password file.
     */
    @TempDir
    Path dir;

    /**
     * Set by start and stopped after each test; it stays null when a test never started the host
     * or already stopped it.
     */
    private Host host;

    @AfterEach
    void stop() throws Exception {
        // Skips the stop when a test stopped the host itself and cleared the field, so the host is
        // not stopped twice.
        if( host != null ) {
            host.stop();
        }
    }

    private void start() throws Exception {
        // Two users with their passwords, one per line as name:password; alice's password feeds
        // the Digest hash in alice().
        Path file = Files.writeString( dir.resolve( "users.passwords" ), "alice:wonderland\nbob:builder\n" );
        Properties props = new Properties();
        props.setProperty( "login.1", "passwordfile" );
        props.setProperty( "login.1.passwordfile.path", file.toString() );
        props.setProperty( "plugins.loaded", "webapi.core" );
        // The one web API context the token permission list offers, named orders and served under
        // /api/orders.
        props.setProperty( "webapi.contexts", "orders:/api/orders" );
        props.setProperty( "user.alice.logins", "passwordfile" );
        // Only alice gets the token permission; bob's refused token later depends on this
        // difference.
        props.setProperty( "user.alice.permissions", "authentication.token" );
        props.setProperty( "user.bob.logins", "passwordfile" );
        // Both plugins are loaded before start, so the password-file login and the token logins
        // are available from the first request.
        host = new Host( props ).load( new TokenAuthenticationServerPlugin(), new PasswordFileAuthServerPlugin() ).start();
    }

    private static HttpResponse<String> send( HttpClient client, HttpRequest.Builder request ) throws Exception {
        return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /** A request of a client without a session, with an Authorization header. */
    private HttpResponse<String> withAuthorization( String path, String authorization, String body ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Authorization", authorization );
        // A null body leaves a GET; otherwise the request becomes a POST, and the HMAC test signs
        // exactly this body.
        if( body != null ) {
            request.POST( HttpRequest.BodyPublishers.ofString( body ) );
        }
        // A new client on each call carries no cookie from earlier requests, so only the
        // Authorization header can log the request in.
        return send( HttpClient.newHttpClient(), request );
    }

    /** Logs alice in with Digest and returns her client, which keeps the session. */
    private HttpClient alice() throws Exception {
        // The CookieManager keeps the session cookie set after the Digest login, so later calls on
        // this client run as alice.
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The unauthenticated request returns the Digest challenge; a missing header gives an
        // empty string, on which param fails its assertion.
        String header = send( client, HttpRequest.newBuilder( URI.create( host.url( "/" ) ) ) ).headers().firstValue( "WWW-Authenticate" ).orElse( "" );
        String realm = param( header, "realm" ), nonce = param( header, "nonce" );
        // Digest with qop=auth: response = md5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 =
        // md5(user:realm:password) and HA2 = md5(GET:/). The nc 00000001, cnonce c0ffee and uri
        // "/" must match the header below.
        String response = md5( md5( "alice:" + realm + ":wonderland" ) + ':' + nonce + ":00000001:c0ffee:auth:" + md5( "GET:/" ) );
        String authorization = "Digest username=\"alice\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\""
                        + response + '"';
        assertEquals( 200, send( client, HttpRequest.newBuilder( URI.create( host.url( "/" ) ) ).header( "Authorization", authorization ) ).statusCode() );
        return client;
    }

    private static String param( String header, String name ) {
        // Takes the first quoted value of the named parameter, such as realm="x" giving x.
        Matcher matcher = Pattern.compile( name + "=\"([^\"]*)\"" ).matcher( header );
        assertTrue( matcher.find(), header );
        return matcher.group( 1 );
    }

    private static String md5( String text ) throws Exception {
        // Lower-case hex of the MD5 digest over UTF-8 bytes, the form Digest hashes are compared
        // in.
        return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    private HttpResponse<String> post( HttpClient client, String path, String body ) throws Exception {
        // Sent with the given client, so its cookies make the call run in that client's session.
        return send( client, HttpRequest.newBuilder( URI.create( host.url( path ) ) ).POST( HttpRequest.BodyPublishers.ofString( body ) ) );
    }

    /** Generates a Bearer token with the service method and saves it in alice's token field; returns {id, token, answer}. */
    private String[] saveBearerToken( HttpClient client ) throws Exception {
        // Asks the service method for a new Bearer token; the answer carries tokenId and the full
        // token.
        JsonObject generated = JsonParser.parseString( post( client, "/remotegui/service?method=tokenauthentication.generate", "{\"loginSource\":\"bearer\"}" ).body() )
                                         .getAsJsonObject();
        String id = generated.get( "tokenId" ).getAsString(), token = generated.get( "token" ).getAsString();
        // Saves the token into alice's token field with a description and the single permission
        // webapi.orders. The raw answer is returned as the third element so the panel test can
        // inspect it.
        HttpResponse<String> saved = post( client, "/host/users", "{\"token\":[{\"loginSource\":\"bearer\",\"tokenId\":\"" + id + "\",\"token\":\"" + token
                                                                  + "\",\"description\":\"build server\",\"permissions\":[\"webapi.orders\"]}]}" );
        assertEquals( 200, saved.statusCode(), saved.body() );
        return new String[] { id, token, saved.body() };
    }

    /** A request object for calls outside of HTTP: the given header and path, nothing else. */
    private static HttpServletRequest request( String authorization ) {
        // Map.of is immutable and rejects null values, so it is copied into a HashMap before the
        // header, which may be null, is put in.
        Map<String, Object> answers = new HashMap<>( Map.of( "getRequestURI", "/api/orders", "getContextPath", "" ) );
        answers.put( "getHeader", authorization );
        // The proxy answers every method by its name alone. getHeader returns the given value for
        // any header name, getRequestURI returns /api/orders and getContextPath returns an empty
        // string. Every other method returns null, and a method with a primitive result would
        // throw on that null.
        return (HttpServletRequest)Proxy.newProxyInstance( TokenLoginTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                           ( proxy, method, args ) -> answers.get( method.getName() ) );
    }

    @Test
    void bearerTokenLogsInOnItsPathsOnly() throws Exception {
        start();
        // Alice's logged-in client saves the token; all requests below come from clients without
        // her session.
        String[] saved = saveBearerToken( alice() );
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // /api/orders/7 lies under the orders context that the token's permission covers.
        HttpRequest.Builder orders = HttpRequest.newBuilder( URI.create( host.url( "/api/orders/7" ) ) ).header( "Authorization", "Bearer " + saved[1] );
        HttpResponse<String> page = send( client, orders );
        assertEquals( 200, page.statusCode(), page.body() );
        // The logged-in user name shown is the token id, not alice, and the login source is
        // bearer.
        assertTrue( page.body().contains( "user: " + saved[0] + "\n" ) && page.body().contains( "login source: bearer\n" ), page.body() );
        // no session: the same client without the token is not logged in
        assertEquals( 401, send( client, HttpRequest.newBuilder( URI.create( host.url( "/api/orders/7" ) ) ) ).statusCode() );
        // The same valid token is refused on a path outside its permitted context.
        assertEquals( 401, withAuthorization( "/admin", "Bearer " + saved[1], null ).statusCode() );
        // The value starts with the real token id but the rest matches nothing stored, so it is
        // refused.
        assertEquals( 401, withAuthorization( "/api/orders", "Bearer " + saved[0] + "wrongwrongwrongwrongwrong", null ).statusCode() );

        // bob holds such a token too, but not the token permission
        String bobToken = TokenManager.INSTANCE.createTokenResponse( "bearer", null ).getToken();
        // Only the hash of bob's token is stored, together with the orders permission, exactly as
        // a saved token's data would be.
        String data = new Json().toJson( new TokenLoginData( TokenManager.hashToken( bobToken ), List.of( "webapi.orders" ) ) );
        UserManager users = UserManager.getInstance();
        // The login id is the token's first 25 characters; lastUsed looks the account up by the
        // same prefix.
        users.updateLoginSettings( users.findActiveUserAccount( "passwordfile", "bob" ).getID(),
                                   List.of( new LoginSettings( "bearer", bobToken.substring( 0, 25 ), data, null ) ), List.of() );
        // Refused even though the stored hash matches, because bob lacks the token permission.
        assertEquals( 401, withAuthorization( "/api/orders", "Bearer " + bobToken, null ).statusCode() );
    }

    @Test
    void hmacSignedBodyLogsIn() throws Exception {
        start();
        // The HMAC token field holds the key as Base64, and the same raw bytes are used for
        // signing below.
        byte[] key = "a shared secret of alice's build".getBytes( StandardCharsets.ISO_8859_1 );
        HttpResponse<String> saved = post( alice(), "/host/users", "{\"token\":[{\"loginSource\":\"hmac\",\"token\":\"" + Base64.getEncoder().encodeToString( key )
                                                                   + "\",\"permissions\":[\"webapi.orders\"]}]}" );
        assertEquals( 200, saved.statusCode(), saved.body() );
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( new SecretKeySpec( key, "HmacSHA256" ) );
        // HmacSHA256 over the exact UTF-8 body, encoded as Base64; the header below is "HMAC "
        // followed by this signature.
        String signature = Base64.getEncoder().encodeToString( mac.doFinal( "{\"order\":7}".getBytes( StandardCharsets.UTF_8 ) ) );
        HttpResponse<String> page = withAuthorization( "/api/orders", "HMAC " + signature, "{\"order\":7}" );
        assertEquals( 200, page.statusCode(), page.body() );
        assertTrue( page.body().contains( "login source: hmac" ), page.body() );
        // The same signature sent with a changed body is refused, so the signature covers the
        // body.
        assertEquals( 401, withAuthorization( "/api/orders", "HMAC " + signature, "{\"order\":8}" ).statusCode() );
    }

    @Test
    void tokenPanelShowsTokensSourcesAndPermissions() throws Exception {
        start();
        String[] saved = saveBearerToken( alice() );
        // The third element of saveBearerToken's result is the users endpoint's JSON answer after
        // saving.
        JsonObject answer = JsonParser.parseString( saved[2] ).getAsJsonObject();
        JsonObject panel = answer.getAsJsonArray( "panels" ).get( 0 ).getAsJsonObject();
        assertEquals( "Tokens", panel.get( "displayName" ).getAsString(), saved[2] );
        assertEquals( "token", panel.getAsJsonArray( "fields" ).get( 0 ).getAsString() );
        JsonObject field = answer.getAsJsonObject( "fields" ).getAsJsonObject( "token" );
        String tokens = field.get( "value" ).getAsString();
        // The stored field lists the token id and description but never the full token.
        assertTrue( tokens.contains( saved[0] ) && tokens.contains( "build server" ) && !tokens.contains( saved[1] ), tokens );
        // Both token login sources are offered, in this order, with these display names.
        assertEquals( "[{\"key\":\"bearer\",\"displayName\":\"Bearer token\"},{\"key\":\"hmac\",\"displayName\":\"HMAC key\"}]", field.get( "providers" ).toString() );
        String permissions = field.get( "availablePermissions" ).toString();
        // The available permissions come from the web API context configured in start, with its
        // readable label.
        assertTrue( permissions.contains( "\"key\":\"webapi.orders\"" ) && permissions.contains( "Full access to orders" ), permissions );
    }

    @Test
    void serviceIssuesTokensForThePrivilegedAccountOnly() throws Exception {
        start();
        // The service is looked up through the plugin manager, as other plugins would obtain it.
        BearerTokenService service = ServerPluginManager.getInstance().getSingleInstance( BearerTokenService.class );
        GUID alice = UserManager.getInstance().findActiveUserAccount( "passwordfile", "alice" ).getID();
        // No request is bound to this thread here, and issuing for alice succeeds; the returned
        // full token works directly as a Bearer header.
        String token = service.issue( alice, List.of( "webapi.orders" ), "issued" );
        assertEquals( 200, withAuthorization( "/api/orders", "Bearer " + token, null ).statusCode() );
        // authenticate accepts a request object built outside HTTP and returns a non-null result
        // for the valid token.
        assertNotNull( service.authenticate( request( "Bearer " + token ) ) );

        SessionStore.setHttpServletRequest( request( null ) ); // the call comes from a request of nobody logged in
        try {
            // With a request of nobody logged in bound to the thread, issuing is denied.
            assertThrows( AccessDeniedException.class, () -> service.issue( alice, List.of(), "not allowed" ) );
        } finally {
            // Cleared in finally so the fake request does not stay bound to the thread after this
            // test.
            SessionStore.setHttpServletRequest( null );
        }
    }

    @Test
    void loginMethodsAreNamedAndLastUseIsWrittenOnShutdown() throws Exception {
        start();
        for( String[] method : new String[][] { { "bearer", "Bearer Token" }, { "hmac", "HMAC" } } ) {
            // Each login method's settings page is found under the key "<method>.action".
            String config = send( HttpClient.newHttpClient(), HttpRequest.newBuilder( URI.create( host.url( "/host/config?key=" + method[0] + ".action" ) ) ) ).body();
            assertTrue( config.contains( "\"displayName\": \"" + method[1] + "\"" ), config );
        }
        GUID alice = UserManager.getInstance().findActiveUserAccount( "passwordfile", "alice" ).getID();
        String token = ServerPluginManager.getInstance().getSingleInstance( BearerTokenService.class ).issue( alice, List.of( "webapi.orders" ), "used" );
        assertEquals( 200, withAuthorization( "/api/orders", "Bearer " + token, null ).statusCode() );
        // The use answered with 200 above is not yet in the stored login data; lastUsed still
        // reads 0.
        assertEquals( 0, lastUsed( token ) );
        // Stopping the host writes the last use; the field is nulled so the @AfterEach stop does
        // not run again.
        host.stop();
        host = null;
        assertTrue( lastUsed( token ) > 0 );
    }

    private static long lastUsed( String token ) {
        // Finds the account by the bearer login id, the token's first 25 characters, and reads its
        // bearer login settings.
        for( LoginSettings settings : UserManager.getInstance().findActiveUserAccount( "bearer", token.substring( 0, 25 ) ).getLoginSettings() ) {
            if( settings.getLoginSource().equals( "bearer" ) ) {
                // The additional data is the JSON of TokenLoginData, from which lastUsed is read.
                return new Json().fromJson( settings.getAdditionalData(), TokenLoginData.class ).getLastUsed();
            }
        }
        // Reached only if the account has no bearer login setting; the message names the token.
        throw new AssertionError( token );
    }
}
