/*
 * One host, started once for all tests, serves five password-file users and sends its e-mails to a
 * GreenMail SMTP server. A Browser logs in with HTTP Digest as the first factor, after which the
 * host shows a two-factor page instead of content. The tests then call that page's service methods
 * as it would, computing TOTP codes, reading mailed codes and signing WebAuthn assertions with a
 * software authenticator. A small test plugin adds a filter that can make a session's mailed code
 * look older. Host and mail server are static and shared, so each logging-in test uses its own
 * user and the forced set-up is reset in finally.
 */
package com.inet.authentication.twofactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.authentication.LoginListener;
import com.inet.authentication.passwordfile.PasswordFileAuthServerPlugin;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.standin.Host;
import com.inet.standin.webauthn.SoftwareAuthenticator;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Drives the two-factor plugin in the started host: the password file login gives the first factor, the plugin's
 * pages' service methods the second. The e-mails go to GreenMail on 127.0.0.1.
 */
public class TwoFactorTest
{

    @TempDir
    static Path dir;

    /**
     * Shared by all tests; mail indices and counts in the mail test include every message received
     * since start.
     */
    private static GreenMail mail;

    /**
     * Shared by all tests and stopped once after the last one.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception
    {
        // The port the host is given is read from the started server, not taken from this setup.
        mail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
        mail.start();
        // Five users with one-letter passwords, one per test user, so settings given to one user
        // do not affect another test.
        Path passwords = Files.writeString( dir.resolve( "users.passwords" ), "alice:a\nbob:b\ncarol:c\ndave:d\nerin:e\n" );
        Properties props = new Properties();
        props.setProperty( "login.1", "passwordfile" );
        props.setProperty( "login.1.passwordfile.path", passwords.toString() );
        for( String user : new String[] { "alice", "bob", "carol", "dave", "erin" } )
        {
            props.setProperty( "user." + user + ".logins", "passwordfile" );
        }
        // Only erin has an address, so the mailed-code provider is usable for her alone.
        props.setProperty( "user.erin.email", "erin@security.localhost" );
        // A first name with markup; the tests check that the login pages show it as escaped text.
        props.setProperty( "user.alice.firstname", "<i>Alice</i>" );
        props.setProperty( "user.dave.firstname", "<i>Dave</i>" );
        props.setProperty( "mail.smtp.host", "127.0.0.1" );
        props.setProperty( "mail.smtp.port", String.valueOf( mail.getSmtp().getPort() ) );
        props.setProperty( "mail.sender", "security@security.localhost" );
        // MailCodeClock is loaded as a plugin so that its filter runs on the host's requests.
        host = new Host( props ).load( new TwoFactorAuthenticationServerPlugin(), new PasswordFileAuthServerPlugin(), new MailCodeClock() ).start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The host is stopped before the mail server.
        host.stop();
        mail.stop();
    }

    /**
     * Turns back the time of the session's mailed code by the minutes of the request header "X-Mail-Code-Age".
     */
    private static class MailCodeClock implements ServerPlugin
    {
        @Override
        public void registerExtension( ServerPluginManager spm )
        {
            // The filter runs on every request; it only changes the session when the test header
            // asks for it.
            spm.register( Filter.class, ( request, response, chain ) -> {
                HttpSession session = ( (HttpServletRequest)request ).getSession( false );
                String minutes = ( (HttpServletRequest)request ).getHeader( "X-Mail-Code-Age" );
                // It acts only when the header is present, a session exists and a mailed code is
                // pending; otherwise the request passes through untouched.
                if( minutes != null && session != null && session.getAttribute( "email.security.key" ) != null )
                {
                    // The attribute holds two comma-separated parts, the second a time in
                    // milliseconds.
                    String[] key = ( (String)session.getAttribute( "email.security.key" ) ).split( "," );
                    // The time is moved back by the header's minutes; for example, "16" subtracts
                    // 16 * 60000 = 960000 ms, so the code looks 16 minutes older.
                    session.setAttribute( "email.security.key", key[0] + ',' + ( Long.parseLong( key[1] ) - Long.parseLong( minutes ) * 60000 ) );
                }
                // The chain always continues, so the aged request itself is answered normally.
                chain.doFilter( request, response );
            } );
        }

        @Override
        public void init( ServerPluginManager spm )
        {
        }

        @Override
        public void reset()
        {
        }

        @Override
        public void restart()
        {
        }
    }

    /**
     * One browser: its own cookies (session), logged in with the password file by HTTP Digest.
     */
    private static class Browser
    {

        /**
         * Each Browser has its own CookieManager, so each one has its own session and login state.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

        /**
         * The origin every path is appended to; the WebAuthn test passes one with localhost as the
         * host name.
         */
        private final String base;

        Browser( String base )
        {
            this.base = base;
        }

        Browser()
        {
            // By default, the host's own base URL.
            this( host.url( "" ) );
        }

        HttpResponse<String> send( HttpRequest.Builder request ) throws Exception
        {
            // a browser accepts HTML; without it the host takes the request for one of an application
            return client.send( request.header( "Accept", "text/html,application/json" ).build(), HttpResponse.BodyHandlers.ofString() );
        }

        HttpResponse<String> get( String path ) throws Exception
        {
            // A plain GET, still sent with the Accept header that send adds.
            return send( HttpRequest.newBuilder( URI.create( base + path ) ) );
        }

        /** logs in with user and password (the first factor) and returns the page of /page that follows */
        String login( String user, String password ) throws Exception
        {
            // Without credentials the host answers 401 with a Digest challenge, whose realm and
            // nonce are needed below.
            HttpResponse<String> challenge = get( "/page" );
            assertEquals( 401, challenge.statusCode() );
            String header = challenge.headers().firstValue( "WWW-Authenticate" ).orElse( "" );
            String realm = param( header, "realm" );
            String nonce = param( header, "nonce" );
            // The Digest response for qop=auth on GET /page, with a fixed nc and cnonce that are
            // repeated in the header.
            String response = md5( md5( user + ':' + realm + ':' + password ) + ':' + nonce + ":00000001:c0ffee:auth:" + md5( "GET:/page" ) );
            String authorization = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"/page\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + '"';
            // After the first factor this is either the two-factor page or the content of /page,
            // depending on the user's settings.
            HttpResponse<String> page = send( HttpRequest.newBuilder( URI.create( base + "/page" ) ).header( "Authorization", authorization ) );
            assertEquals( 200, page.statusCode(), page.body() );
            return page.body();
        }

        /** calls a service method at a path with a JSON body and returns the JSON answer */
        JsonObject call( String path, String method, Object body ) throws Exception
        {
            // The service method is named in the query; the body is the JSON of the given object,
            // or empty when it is null.
            HttpResponse<String> response = send( HttpRequest.newBuilder( URI.create( base + path + "?method=" + method ) )
                                                             .POST( HttpRequest.BodyPublishers.ofString( body == null ? "" : new Json().toJson( body ) ) ) );
            assertEquals( 200, response.statusCode(), response.body() );
            // Every call must answer 200 with a JSON object, otherwise the test fails with the
            // body as its message.
            return JsonParser.parseString( response.body() ).getAsJsonObject();
        }
    }

    private static String param( String header, String name )
    {
        // Returns the first quoted value of the named parameter in the header.
        Matcher matcher = Pattern.compile( name + "=\"([^\"]*)\"" ).matcher( header );
        assertTrue( matcher.find(), header );
        return matcher.group( 1 );
    }

    private static String md5( String text ) throws Exception
    {
        // Lower-case hex MD5 over UTF-8 bytes, as Digest compares it.
        return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /** the TOTP code (RFC 6238, SHA-1, 6 digits, 30 s) an authenticator app shows for a secret now */
    private static String totp( String secret ) throws Exception
    {
        Mac mac = Mac.getInstance( "HmacSHA1" );
        // The secret's characters are its raw bytes in ISO-8859-1, the same mapping newSecret used
        // to build the string.
        mac.init( new SecretKeySpec( secret.getBytes( StandardCharsets.ISO_8859_1 ), "RAW" ) );
        // The counter is the current time in whole 30-second steps, written as 8 big-endian bytes.
        byte[] hash = mac.doFinal( ByteBuffer.allocate( 8 ).putLong( System.currentTimeMillis() / 30000 ).array() );
        // Dynamic truncation: the low 4 bits of the last byte choose an offset from 0 to 15.
        int offset = hash[hash.length - 1] & 0xF;
        // The sign bit is masked off and six digits are kept; for example, 305419896 gives 419896.
        int number = ( ByteBuffer.wrap( hash, offset, 4 ).getInt() & 0x7fffffff ) % 1000000;
        // Zero-padded so that a small number such as 1234 becomes 001234.
        return String.format( "%06d", number );
    }

    private static String newSecret()
    {
        // A 20-byte random key; ISO-8859-1 maps each byte to one character and back, so the key
        // survives as a String.
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes( secret );
        return new String( secret, StandardCharsets.ISO_8859_1 );
    }

    /** stores the two-factor settings of a user as the users-and-groups field does */
    private static TwoFactorSetting giveSetting( String user, String provider, String data )
    {
        TwoFactorSetting setting = new TwoFactorSetting();
        setting.provider = provider;
        setting.data = data;
        // The field value is the JSON of a one-element list of settings.
        String value = new Json().toJson( List.of( setting ) );
        UserManager users = UserManager.getInstance();
        // The old value is ignored, so any earlier setting of the user is replaced.
        users.updateUserData( users.findActiveUserAccount( "passwordfile", user ).getID(), FieldTwoFactor.INSTANCE, old -> value );
        return setting;
    }

    private static Map<String, Object> map( Object... pairs )
    {
        // Pairs of key and value; the keys must be Strings, and an odd count runs past the end of
        // the array.
        Map<String, Object> map = new java.util.HashMap<>();
        for( int i = 0; i < pairs.length; i += 2 )
        {
            map.put( (String)pairs[i], pairs[i + 1] );
        }
        return map;
    }

    @Test
    void totpCodeLogsInAndWrongCodeIsRefused() throws Exception
    {
        String secret = newSecret();
        TwoFactorSetting setting = giveSetting( "alice", "totp", secret );
        List<String> failed = new ArrayList<>();
        AtomicBoolean throttle = new AtomicBoolean();
        // Records the login id of each failed attempt. While throttle is set, it adds a
        // Retry-After of 60 seconds to the response.
        DynamicExtensionManager.getInstance().register( LoginListener.class, ( loginID, request, response ) -> {
            failed.add( loginID );
            if( throttle.get() )
            {
                response.setHeader( "Retry-After", "60" );
            }
        } );

        Browser browser = new Browser();
        String page = browser.login( "alice", "a" );
        // After the first factor, the two-factor page is loaded instead of the content.
        assertTrue( page.contains( "twofactor.app.js" ), page );
        // the display name is text of the page, not markup
        assertTrue( page.contains( "<span>&lt;i&gt;Alice&lt;/i&gt;</span>" ), page );
        // The password alone does not log alice in.
        assertFalse( browser.get( "/page" ).body().contains( "user: alice" ) );

        JsonObject active = browser.call( "/login/twofactor", "twofactor.getactiveprovider", map() );
        // TOTP is the active provider because it is alice's only setting.
        assertEquals( "totp", active.getAsJsonObject( "selectedProvider" ).get( "provider" ).getAsString() );
        String code = totp( secret );
        // Adding 500000 modulo 1000000 always gives a different six-digit code; for example,
        // 734521 becomes 234521.
        String wrong = String.format( "%06d", ( Integer.parseInt( code ) + 500000 ) % 1000000 );
        // The setting id is sent as a string in the JSON.
        Object id = setting.id.toString();
        assertFalse( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", wrong ) ).get( "valid" ).getAsBoolean() );
        // The one wrong code reported exactly one failed login, for alice.
        assertEquals( List.of( "alice" ), failed );
        // A freshly computed code logs in; the session then shows the content.
        assertTrue( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", totp( secret ) ) ).get( "valid" ).getAsBoolean() );
        assertTrue( browser.get( "/page" ).body().contains( "user: alice" ) );
        // with the second factor done there is no pending account: a code is refused, not an error
        assertFalse( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", totp( secret ) ) ).get( "valid" ).getAsBoolean() );

        // once a listener has throttled the client (Retry-After), even the right code is not checked before that time
        throttle.set( true );
        // A new Browser gives a new session that has only the first factor.
        Browser throttled = new Browser();
        throttled.login( "alice", "a" );
        HttpRequest.Builder verify = HttpRequest.newBuilder( URI.create( host.url( "/login/twofactor?method=twofactor.verifytwofactor" ) ) );
        // While throttled, the wrong code gets 429 instead of a checked answer.
        assertEquals( 429, throttled.send( verify.POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( map( "id", id, "code", wrong ) ) ) ) ).statusCode() );
        // The right code also gets 429, because it is not checked before the Retry-After time.
        assertEquals( 429, throttled.send( verify.POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( map( "id", id, "code", totp( secret ) ) ) ) ) ).statusCode() );
        // Reset so that later attempts on the shared host are not throttled.
        throttle.set( false );
        // The refused right code did not log this session in.
        assertFalse( throttled.get( "/page" ).body().contains( "user: alice" ) );
    }

    @Test
    void mailedCodeLogsIn() throws Exception
    {
        // The mail provider needs no data; its code goes to erin's address.
        TwoFactorSetting setting = giveSetting( "erin", "email", "" );
        Browser browser = new Browser();
        assertTrue( browser.login( "erin", "e" ).contains( "twofactor.app.js" ) );

        // choosing the provider sends the code
        JsonObject active = browser.call( "/login/twofactor", "twofactor.getactiveprovider", map() );
        assertEquals( "email", active.getAsJsonObject( "selectedProvider" ).get( "provider" ).getAsString() );
        // Waits up to 10 seconds until the shared server holds one message, the first one mailed
        // in this run.
        assertTrue( mail.waitForIncomingEmail( 10000, 1 ) );
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals( "erin@security.localhost", message.getAllRecipients()[0].toString() );
        // The code is six word characters following the fixed text in the mail body.
        Matcher code = Pattern.compile( "security code is: (\\w{6})" ).matcher( GreenMailUtil.getBody( message ) );
        assertTrue( code.find(), GreenMailUtil.getBody( message ) );

        Object id = setting.id.toString();
        // A made-up code is refused without ending the pending login.
        assertFalse( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", "AAAAAA" ) ).get( "valid" ).getAsBoolean() );
        // after 15 minutes the code is refused; choosing the provider again mails a new one, which logs in
        browser.send( HttpRequest.newBuilder( URI.create( host.url( "/page" ) ) ).header( "X-Mail-Code-Age", "16" ) );
        // After the aging request (16 minutes, more than the 15 allowed), the correct mailed code
        // is refused.
        assertFalse( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", code.group( 1 ) ) ).get( "valid" ).getAsBoolean() );
        // Asking for the active provider again mails a new code.
        browser.call( "/login/twofactor", "twofactor.getactiveprovider", map() );
        assertTrue( mail.waitForIncomingEmail( 10000, 2 ) );
        // The second message on the shared server is the new code.
        code = Pattern.compile( "security code is: (\\w{6})" ).matcher( GreenMailUtil.getBody( mail.getReceivedMessages()[1] ) );
        assertTrue( code.find() );
        // The new code is within its time and logs erin in.
        assertTrue( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", code.group( 1 ) ) ).get( "valid" ).getAsBoolean() );
        assertTrue( browser.get( "/page" ).body().contains( "user: erin" ) );
    }

    @Test
    void securityKeyAssertionLogsIn() throws Exception
    {
        // WebAuthn needs a named host: the browser is at localhost
        String origin = "http://localhost:" + host.getPort();
        SoftwareAuthenticator authenticator = new SoftwareAuthenticator();
        // Registers a credential for localhost at the browser's origin, with carol as user handle
        // and a fixed registration challenge.
        SoftwareAuthenticator.Registration registration = authenticator.create( "localhost", "registration".getBytes( StandardCharsets.UTF_8 ), origin,
                                                                                "carol".getBytes( StandardCharsets.UTF_8 ) );
        Base64.Encoder base64 = Base64.getEncoder();
        // The setting data is the registration JSON with Base64 fields, as the registration page
        // would store it.
        String data = new Json().toJson( map( "rawId", base64.encodeToString( registration.credentialId ), "attestationObject",
                                              base64.encodeToString( registration.attestationObject ), "clientDataJSON",
                                              base64.encodeToString( registration.clientDataJSON ), "transports", List.of() ) );
        TwoFactorSetting setting = giveSetting( "carol", "webauthn", data );

        // The browser works at the localhost origin, matching the registration.
        Browser browser = new Browser( origin );
        assertTrue( browser.login( "carol", "c" ).contains( "twofactor.app.js" ) );
        assertEquals( "webauthn", browser.call( "/login/twofactor", "twofactor.getactiveprovider", map() ).getAsJsonObject( "selectedProvider" )
                                         .get( "provider" ).getAsString() );
        Object id = setting.id.toString();
        // The host returns the registered credential id and a fresh challenge for this session.
        JsonObject credentials = browser.call( "/login/twofactor", "twofactor.webauthcredentials", map( "id", id ) );
        assertEquals( base64.encodeToString( registration.credentialId ), credentials.get( "credentialId" ).getAsString() );
        // The challenge string's UTF-8 bytes are signed exactly as received.
        byte[] challenge = credentials.get( "challenge" ).getAsString().getBytes( StandardCharsets.UTF_8 );

        // an assertion of another challenge (a replayed one) is refused, the one of the server's challenge logs in
        SoftwareAuthenticator.Assertion replayed = authenticator.get( "localhost", "registration".getBytes( StandardCharsets.UTF_8 ), origin, registration.credentialId );
        // An assertion over the registration challenge is refused.
        assertFalse( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", assertion( replayed ) ) ).get( "valid" ).getAsBoolean() );
        // An assertion over the server's challenge is accepted and logs carol in.
        SoftwareAuthenticator.Assertion signed = authenticator.get( "localhost", challenge, origin, registration.credentialId );
        assertTrue( browser.call( "/login/twofactor", "twofactor.verifytwofactor", map( "id", id, "code", assertion( signed ) ) ).get( "valid" ).getAsBoolean() );
        assertTrue( browser.get( "/page" ).body().contains( "user: carol" ) );
    }

    /** the JSON the login page sends for an assertion */
    private static String assertion( SoftwareAuthenticator.Assertion assertion )
    {
        Base64.Encoder base64 = Base64.getEncoder();
        // Each binary part of the assertion is sent as Base64 under the name the login page uses.
        return new Json().toJson( map( "rawId", base64.encodeToString( assertion.credentialId ), "userHandle", base64.encodeToString( assertion.userHandle ),
                                       "authenticatorData", base64.encodeToString( assertion.authenticatorData ), "clientDataJSON",
                                       base64.encodeToString( assertion.clientDataJSON ), "signature", base64.encodeToString( assertion.signature ) ) );
    }

    @Test
    void forcedSetupSavesTotpAndBypassAddressSkipsIt() throws Exception
    {
        // The config requests below need no login; each one is checked for a 200 answer.
        Browser admin = new Browser();
        try
        {
            // Forces a second factor for everyone, with no excluded addresses.
            assertEquals( 200, admin.send( configRequest( "apply", "{\"force.two.factor\":\"true\",\"exclude.two.factor\":\"\"}" ) ).statusCode() );
            Browser browser = new Browser();
            String page = browser.login( "dave", "d" );
            // Dave has no setting, so he gets the forced set-up page, with his name escaped.
            assertTrue( page.contains( "forcetwofactor.app.js" ) && page.contains( "<span>&lt;i&gt;Dave&lt;/i&gt;</span>" ), page );
            String path = "/login/forcetwofactor";
            // A null body sends an empty POST; TOTP must be among the offered providers.
            assertTrue( browser.call( path, "twofactor.getavailableprovider", null ).toString().contains( "\"totp\"" ) );
            // The start answer carries the new secret as twoFactorData.
            JsonObject started = browser.call( path, "usersandgroups.startnewtwofactor", map( "providerKey", "totp" ) );
            String secret = started.get( "twoFactorData" ).getAsString();
            Map<String, Object> setting = map( "provider", "totp", "data", secret );
            // The code of the new, unsaved setting is checked before it is saved.
            assertTrue( browser.call( path, "twofactor.verifycode", map( "setting", setting, "code", totp( secret ) ) ).get( "valid" ).getAsBoolean() );
            // Saving returns the id of the stored setting, which the login below uses.
            JsonObject saved = browser.call( path, "twofactor.savesetting", map( "setting", setting ) );
            assertTrue( saved.get( "saved" ).getAsBoolean() );
            // a user who has a setting can't add one before logging in with it
            assertFalse( browser.call( path, "twofactor.savesetting", map( "setting", setting ) ).get( "saved" ).getAsBoolean() );
            // Logs in with the just-stored setting, completing the login in this session.
            assertTrue( browser.call( path, "twofactor.verifytwofactor", map( "id", saved.get( "id" ).getAsString(), "code", totp( secret ) ) )
                               .get( "valid" ).getAsBoolean() );
            assertTrue( browser.get( "/page" ).body().contains( "user: dave" ) );

            // A new login now goes to the normal two-factor page, since dave has a setting.
            assertTrue( new Browser().login( "dave", "d" ).contains( "twofactor.app.js" ) );
            assertEquals( 200, admin.send( configRequest( "apply", "{\"force.two.factor\":\"true\",\"exclude.two.factor\":\"127.0.0.1\"}" ) ).statusCode() );
            assertTrue( new Browser().login( "dave", "d" ).contains( "user: dave" ) );
        }
        finally
        {
            // Forced mode and exclusions are reset in finally so that later tests on the shared
            // host are not forced into set-up.
            admin.send( configRequest( "apply", "{\"force.two.factor\":\"false\",\"exclude.two.factor\":\"\"}" ) );
        }
    }

    private static HttpRequest.Builder configRequest( String action, String values )
    {
        // The action is apply or validate, always for the login settings category.
        return HttpRequest.newBuilder( URI.create( host.url( "/host/config/" + action + "?key=category.login" ) ) )
                          .POST( HttpRequest.BodyPublishers.ofString( values ) );
    }

    @Test
    void userFieldStartsVerifiesAndSavesSetting() throws Exception
    {
        Browser browser = new Browser();
        // Bob has no setting and nothing is forced, so the password alone gives the content.
        assertTrue( browser.login( "bob", "b" ).contains( "user: bob" ) );
        // The users page lists the two-factor field with its providers and whether each one is
        // available.
        JsonObject field = JsonParser.parseString( browser.get( "/host/users" ).body() ).getAsJsonObject().getAsJsonObject( "fields" ).getAsJsonObject( "twofactor" );
        assertTrue( field.toString().contains( "\"id\":\"totp\",\"displayName\":\"Authenticator app (TOTP)\",\"available\":true" ), field.toString() );

        String service = "/remotegui/service";
        JsonObject started = browser.call( service, "usersandgroups.startnewtwofactor", map( "providerKey", "totp" ) );
        String secret = started.get( "twoFactorData" ).getAsString();
        // The start answer also contains an HTML snippet with an inline PNG image.
        assertTrue( started.get( "twoFactorHtmlSnippet" ).getAsString().contains( "<img src=\"data:image/png;base64," ) );
        Map<String, Object> setting = map( "provider", "totp", "data", secret );
        assertTrue( browser.call( service, "twofactor.verifycode", map( "setting", setting, "code", totp( secret ) ) ).get( "valid" ).getAsBoolean() );

        // The field value is itself a JSON string holding the list of settings, nested inside the
        // posted JSON.
        String value = new Json().toJson( map( "twofactor", new Json().toJson( List.of( setting ) ) ) );
        HttpResponse<String> saved = browser.send( HttpRequest.newBuilder( URI.create( host.url( "/host/users" ) ) ).POST( HttpRequest.BodyPublishers.ofString( value ) ) );
        assertEquals( 200, saved.statusCode(), saved.body() );
        // The field is now stored on bob's account.
        assertNotNull( UserManager.getInstance().findActiveUserAccount( "passwordfile", "bob" ).getValue( FieldTwoFactor.INSTANCE ) );
        // From now on, bob's logins ask for the second factor.
        assertTrue( new Browser().login( "bob", "b" ).contains( "twofactor.app.js" ) );
    }

    @Test
    void settingsValidateTheExclusionList() throws Exception
    {
        String structure = new Browser().get( "/host/config?key=group.login&advanced=true" ).body();
        List<String> keys = new ArrayList<>();
        JsonParser.parseString( structure ).getAsJsonObject().getAsJsonArray( "properties" )
                  .forEach( property -> keys.add( property.getAsJsonObject().get( "key" ).getAsString() ) );
        // The advanced login group shows exactly these keys, in this order.
        assertEquals( List.of( "force.two.factor", "exclude.two.factor.label", "exclude.two.factor" ), keys );

        Browser browser = new Browser();
        // Validation checks each listed entry; here "localhost" is the one rejected.
        String invalid = browser.send( configRequest( "validate", "{\"force.two.factor\":\"true\",\"exclude.two.factor\":\"127.0.0.1, localhost\"}" ) ).body();
        JsonObject message = JsonParser.parseString( invalid ).getAsJsonObject().getAsJsonArray( "messages" ).get( 0 ).getAsJsonObject();
        assertEquals( "exclude.two.factor", message.get( "key" ).getAsString() );
        assertEquals( "'localhost' is no IP address or host name of exactly one address.", message.get( "message" ).getAsString() );
        // Entries may be separated by a semicolon as well as a comma, and these two addresses pass
        // with no messages.
        String valid = browser.send( configRequest( "validate", "{\"force.two.factor\":\"true\",\"exclude.two.factor\":\"127.0.0.1; 127.0.0.2\"}" ) ).body();
        assertTrue( JsonParser.parseString( valid ).getAsJsonObject().getAsJsonArray( "messages" ).isEmpty(), valid );
    }
}
