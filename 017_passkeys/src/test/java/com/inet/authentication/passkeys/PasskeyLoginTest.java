/*
 * Tests the passkey login, with a software authenticator doing the browser part of WebAuthn; a
 * host with only the passkeys method is started for each test. The helpers follow the order of the
 * ceremony. First they post to passkeys.credentials for options with a challenge, then the
 * authenticator creates or signs, then they post the result to passkeys.verify. All of this uses
 * one cookie-keeping client, so later page requests on that client see the login. Sign-up and
 * login differ in the isSignUp flag and in which fields of the verify request they send.
 */
package com.inet.authentication.passkeys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.standin.Host;
import com.inet.standin.webauthn.SoftwareAuthenticator;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Drives the passkey login through the plugin in the started host, with the software authenticator of the
 * stand-in in place of the browser's.
 */
public class PasskeyLoginTest {

    /**
     * Standard Base64, not the URL-safe variant, for every binary field of the verify request.
     */
    private static final Base64.Encoder BASE64 = Base64.getEncoder();

    /**
     * JUnit creates a new test instance per test, so each test has its own authenticator. That
     * authenticator keeps the passkeys it created, so a login after signUp can use the key made
     * there.
     */
    private final SoftwareAuthenticator authenticator = new SoftwareAuthenticator();

    private Host host;

    @BeforeEach
    void start() throws Exception {
        Properties props = new Properties();
        props.setProperty( "login.1", "passkeys" );
        host = new Host( props ).load( new PasskeyAuthenticationServerPlugin() ).start();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Each client has its own CookieManager, so a new client starts without any session.
     */
    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    private HttpResponse<String> get( HttpClient client, String path, String accept ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Accept", accept ).build();
        return client.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Posts JSON to the login method as the page does and gives the JSON answer.
     */
    private Map<String, Object> post( HttpClient client, String parameter, Map<String, ?> data ) throws Exception {
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url( "/login/passkeys?" + parameter ) ) )
                        .header( "Accept", "application/json" ).POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( data ) ) ).build();
        HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, response.statusCode(), response.body() );
        // Any status other than 200 fails here, so a refusal must come back as an error entry in a
        // 200 JSON body.
        return new Json().fromJson( response.body(), Map.class );
    }

    /**
     * Takes the UTF-8 bytes of a JSON string value as it stands, with no Base64 decoding; a value
     * that is not a string fails the cast.
     */
    private static byte[] bytes( Object text ) {
        return ( (String)text ).getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Signs up a user name: the authenticator creates a passkey for the server's options, which the server verifies.
     * @return the credential id (login ID) in Base64
     */
    @SuppressWarnings( "unchecked" )
    private String signUp( HttpClient client, String userName ) throws Exception {
        // With isSignUp true the server answers with creation options: rp with its id, user with
        // name and id, and the challenge.
        Map<String, Object> options = post( client, "passkeys.credentials", Map.of( "isSignUp", true, "userName", userName ) );
        Map<String, Object> rp = (Map<String, Object>)options.get( "rp" );
        Map<String, Object> user = (Map<String, Object>)options.get( "user" );
        assertEquals( userName, user.get( "name" ) );
        // The origin is the host's base URL and the rp id comes from the options; the user id
        // given here comes back as the user handle of a later assertion.
        SoftwareAuthenticator.Registration passkey = authenticator.create( (String)rp.get( "id" ), bytes( options.get( "challenge" ) ),
                                                                          host.url( "" ), bytes( user.get( "id" ) ) );
        // The credential id in Base64 is both the rawId of the verify request and the login ID
        // under which signUpStoresThePasskeyAndLogsIn looks up the account.
        String rawId = BASE64.encodeToString( passkey.credentialId );
        Map<String, Object> answer = post( client, "passkeys.verify", Map.of( "rawId", rawId, "clientDataJSON", BASE64.encodeToString( passkey.clientDataJSON ),
                                                                              "attestationObject", BASE64.encodeToString( passkey.attestationObject ) ) );
        // A successful verify answers without an error entry.
        assertNull( answer.get( "error" ) );
        return rawId;
    }

    /**
     * Logs in: the authenticator signs the server's challenge with a passkey, the server verifies the assertion.
     * @param from the authenticator that holds the passkey
     * @param badSignature true to send a signature that does not fit
     * @return the answer of the verification
     */
    private Map<String, Object> login( HttpClient client, SoftwareAuthenticator from, boolean badSignature ) throws Exception {
        // Login options carry no user name; the authenticator receives only rpId, the challenge
        // and the origin.
        Map<String, Object> options = post( client, "passkeys.credentials", Map.of( "isSignUp", false ) );
        SoftwareAuthenticator.Assertion assertion = from.get( (String)options.get( "rpId" ), bytes( options.get( "challenge" ) ), host.url( "" ) );
        if( badSignature ) {
            // Flipping the lowest bit of the last byte keeps the length but spoils the signature;
            // for example a last byte 0x4A becomes 0x4B.
            assertion.signature[assertion.signature.length - 1] ^= 1;
        }
        // A login sends the assertion fields and no attestationObject, the reverse of signUp.
        return post( client, "passkeys.verify", Map.of( "rawId", BASE64.encodeToString( assertion.credentialId ),
                                                        "userHandle", BASE64.encodeToString( assertion.userHandle ),
                                                        "authenticatorData", BASE64.encodeToString( assertion.authenticatorData ),
                                                        "clientDataJSON", BASE64.encodeToString( assertion.clientDataJSON ),
                                                        "signature", BASE64.encodeToString( assertion.signature ) ) );
    }

    @Test
    void signUpStoresThePasskeyAndLogsIn() throws Exception {
        HttpClient client = client();
        String rawId = signUp( client, "carol" );

        // Sign-up must leave additional data on the first login setting of the account found by
        // source passkeys and the credential id.
        assertNotNull( UserManager.getInstance().findActiveUserAccount( "passkeys", rawId ).getLoginSettings().get( 0 ).getAdditionalData() );
        String page = get( client, "/", "text/html" ).body();
        // The client that signed up is now logged in, and the page shows the chosen user name as
        // the account.
        assertTrue( page.contains( "account: carol\nlogin source: passkeys" ), page );
    }

    @Test
    void laterVisitLogsInWithThePasskey() throws Exception {
        // Sign-up runs in a throwaway client, so the login below starts with no session and can
        // succeed only by the passkey.
        String rawId = signUp( client(), "dave" );

        HttpClient client = client();
        Map<String, Object> answer = login( client, authenticator, false );
        assertNull( answer.get( "error" ) );
        String page = get( client, "/", "text/html" ).body();
        // The login ID shown is the credential id, while the account name is the user name given
        // at sign-up.
        assertTrue( page.contains( "user: " + rawId + "\naccount: dave\nlogin source: passkeys" ), page );
    }

    @Test
    void wrongSignatureOrUnknownPasskeyIsRefused() throws Exception {
        signUp( client(), "erin" );
        HttpClient client = client();
        String refused = "The user name or password is not correct.";
        // A tampered signature gets the same generic message as a wrong password, so the answer
        // does not say which check failed.
        assertEquals( refused, login( client, authenticator, true ).get( "error" ) );

        SoftwareAuthenticator stranger = new SoftwareAuthenticator();
        // This passkey is created only on the stranger's authenticator and is never verified by
        // the server, so the server does not know it at login.
        stranger.create( "127.0.0.1", new byte[1], host.url( "" ), new byte[1] );
        Map<String, Object> unknown = login( client, stranger, false );
        assertEquals( refused, unknown.get( "error" ) );
        // A refused unknown passkey also gets a redirect to the login page, with the requested
        // page as a parameter.
        assertTrue( ( (String)unknown.get( "redirectURL" ) ).contains( "/login?RequestPage=" ), unknown.toString() );
        // The refused logins created no session, so a JSON request gets 401 instead of a page.
        assertEquals( 401, get( client, "/", "application/json" ).statusCode() );
    }

    @Test
    void browserGetsThePasskeyPage() throws Exception {
        HttpClient client = client();
        String page = get( client, "/page", "text/html" ).body();
        // A normal visit carries data-signup false and the page to return to as data attributes.
        assertTrue( page.contains( "data-signup=\"false\" data-redirect=\"" + host.url( "/page" ) + '"' ), page );
        assertTrue( page.contains( "/remotegui/passkeylogin.app.js" ), page );
        // The signup path serves the same page with data-signup true.
        assertTrue( get( client, "/login/passkeys/signup", "text/html" ).body().contains( "data-signup=\"true\"" ) );
        // The script bundle must contain the English texts; one message key is checked as a
        // sample.
        assertTrue( get( client, "/remotegui/passkeylogin.app.js", "*/*" ).body().contains( "\"passkeys.login.title\":\"Log in with a passkey\"" ) );
        assertTrue( get( client, "/remotegui/remotegui.lib.js", "*/*" ).body().contains( "window.PasskeyFactory" ) );
        // Only requests that accept HTML get the passkey page; a JSON request to the same path
        // gets 401.
        assertEquals( 401, get( client, "/page", "application/json" ).statusCode() );
    }
}
