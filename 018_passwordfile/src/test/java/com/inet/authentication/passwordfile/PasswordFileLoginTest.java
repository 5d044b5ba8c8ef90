/*
 * Tests the password file login over HTTP Digest, together with its settings page. start writes a
 * file with a comment line and two users, one of whose passwords contains a colon, and starts a
 * host that reads that file. login does the full challenge and answer round trip in two separate
 * requests. The settings test validates paths, applies a new path and checks that logins switch to
 * the new file without a restart.
 */
package com.inet.authentication.passwordfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.standin.Host;

/**
 * Drives the password file login (HTTP Digest) and its settings through the plugin in the started host.
 */
public class PasswordFileLoginTest {

    /**
     * JUnit creates and removes this directory for each test, so every test gets its own password
     * files.
     */
    @TempDir
    Path dir;

    private Host host;

    /**
     * Every test must call start first; otherwise host is still null here.
     */
    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Starts the host with the password file login on a file of two users.
     * @return the path of the password file
     */
    private Path start() throws Exception {
        // Only the first colon separates user and password, so the line whose password is
        // wonder:land checks that a colon inside a password survives.
        Path file = Files.writeString( dir.resolve( "users.passwords" ), "# users\nalice:wonder:land\nbob:builder\n" );
        Properties props = new Properties();
        props.setProperty( "login.1", "passwordfile" );
        props.setProperty( "login.1.passwordfile.path", file.toString() );
        host = new Host( props ).load( new PasswordFileAuthServerPlugin() ).start();
        return file;
    }

    private HttpResponse<String> send( HttpRequest.Builder request ) throws Exception {
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Requests a page, answers the Digest challenge with the user and password, and returns the answer.
     */
    private HttpResponse<String> login( String user, String password ) throws Exception {
        // The first request carries no Authorization header, so the server answers 401 with a
        // fresh challenge, and its realm and nonce are reused below.
        HttpResponse<String> challenge = send( HttpRequest.newBuilder( URI.create( host.url( "/page" ) ) ) );
        assertEquals( 401, challenge.statusCode() );
        String header = challenge.headers().firstValue( "WWW-Authenticate" ).orElse( "" );
        assertTrue( header.startsWith( "Digest " ), header );
        String realm = param( header, "realm" );
        String nonce = param( header, "nonce" );
        String ha1 = md5( user + ':' + realm + ':' + password );
        // HA2 hashes the method and the URI. The URI must equal the uri parameter sent below, and
        // the method is GET because send issues a GET when no body is given.
        String ha2 = md5( "GET:/page" );
        // With qop=auth the answer is MD5(HA1:nonce:nc:cnonce:qop:HA2). The fixed nc and cnonce
        // are read back by the server from the header itself, so reusing them in every call
        // passes.
        String response = md5( ha1 + ':' + nonce + ":00000001:c0ffee:auth:" + ha2 );
        String authorization = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", uri=\"/page\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + '"';
        return send( HttpRequest.newBuilder( URI.create( host.url( "/page" ) ) ).header( "Authorization", authorization ) );
    }

    private static String param( String header, String name ) {
        // Only quoted parameters match. The challenge quotes realm and nonce, so both are found,
        // and a missing one fails the test.
        Matcher matcher = Pattern.compile( name + "=\"([^\"]*)\"" ).matcher( header );
        assertTrue( matcher.find(), header );
        return matcher.group( 1 );
    }

    private static String md5( String text ) throws Exception {
        return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    @Test
    void digestLoginOfEachUser() throws Exception {
        start();
        // Each pair is a user name and the exact password from the file, including the one with a
        // colon.
        for( String[] user : new String[][] { { "alice", "wonder:land" }, { "bob", "builder" } } ) {
            HttpResponse<String> page = login( user[0], user[1] );
            assertEquals( 200, page.statusCode(), page.body() );
            assertTrue( page.body().contains( "user: " + user[0] + "\n" ), page.body() );
            assertTrue( page.body().contains( "login source: passwordfile\n" ), page.body() );
        }
    }

    @Test
    void wrongPasswordAndUnknownUserGetAFreshChallenge() throws Exception {
        start();
        // A wrong password for a known user and a user missing from the file both end in 401 with
        // a new Digest challenge, so the client cannot tell the two apart.
        for( String[] user : new String[][] { { "alice", "wrong" }, { "carol", "builder" } } ) {
            HttpResponse<String> page = login( user[0], user[1] );
            assertEquals( 401, page.statusCode() );
            assertTrue( page.headers().firstValue( "WWW-Authenticate" ).orElse( "" ).startsWith( "Digest " ) );
        }
    }

    @Test
    void settingsAreValidatedAndTheAppliedPathIsUsed() throws Exception {
        start();
        String config = "/host/config?key=passwordfile.action";
        String listing = send( HttpRequest.newBuilder( URI.create( host.url( config ) ) ) ).body();
        // Whitespace is removed before matching, so the check does not depend on how the listing
        // JSON is formatted.
        assertTrue( listing.replaceAll( "\\s", "" ).contains( "\"key\":\"passwordfile.path\",\"type\":\"File\"" ), listing );

        String validate = "/host/config/validate?key=passwordfile.action";
        // Validation reports an empty path and a file that does not exist by message text.
        String empty = post( validate, "{\"passwordfile.path\":\"\"}" ).body();
        assertTrue( empty.contains( "must not be empty" ), empty );
        String missing = post( validate, "{\"passwordfile.path\":\"" + json( dir.resolve( "none" ) ) + "\"}" ).body();
        assertTrue( missing.contains( "does not exist" ), missing );

        Path other = Files.writeString( dir.resolve( "other.passwords" ), "carol:singer\n" );
        HttpResponse<String> applied = post( "/host/config/apply?key=passwordfile.action",
                                             "{\"passwordfile.path\":\"" + json( other ) + "\",\"other\":\"x\"}" );
        assertEquals( 200, applied.statusCode(), applied.body() );
        assertTrue( applied.body().contains( "other.passwords" ), applied.body() );
        assertFalse( applied.body().contains( "\"other\"" ), applied.body() );
        // The applied path takes effect at the next login because the file is read on every
        // lookup; a user of the old file is now refused.
        assertEquals( 200, login( "carol", "singer" ).statusCode() );
        assertEquals( 401, login( "alice", "wonder:land" ).statusCode() );
    }

    private HttpResponse<String> post( String path, String body ) throws Exception {
        return send( HttpRequest.newBuilder( URI.create( host.url( path ) ) ).header( "Content-Type", "application/json" )
                                .POST( HttpRequest.BodyPublishers.ofString( body ) ) );
    }

    private static String json( Path path ) {
        // Backslashes, as in Windows paths, are doubled so the path stays a valid JSON string
        // literal; no other character is escaped.
        return path.toString().replace( "\\", "\\\\" );
    }
}
