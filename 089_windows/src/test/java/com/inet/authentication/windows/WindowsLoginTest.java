/*
 * Starts a host with the Windows login plugin and one account read from a temporary file, then
 * sends HTTP requests to check logins and 401 challenges. Each test gets a fresh host, built
 * before it and stopped after it, so a setting applied in one test does not carry into another.
 * Every request goes through send, and token Base64-encodes the UTF-8 text of a credential.
 */
package com.inet.authentication.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.standin.Host;

/**
 * Logs in Windows accounts through the plugin, with the stand-in of Waffle (accounts from a file) in place of Windows'
 * security service. The plugin registers only on Windows: the host's start-up key os names Windows.
 */
public class WindowsLoginTest {

    private Host host;

    @BeforeEach
    void start( @TempDir Path dir ) throws Exception {
        Path accounts = dir.resolve( "windows-accounts.txt" );
        // The line gives the login STANDIN\alice, its password and its groups; each "\\" in the
        // Java string is one backslash.
        Files.writeString( accounts, "STANDIN\\alice:Win-Test-1:STANDIN\\Users,STANDIN\\Staff\n" );
        Properties settings = new Properties();
        settings.setProperty( "login.1", "windows" );
        settings.setProperty( "windows.accounts", accounts.toString() );
        settings.setProperty( "os", "windows" );
        host = new Host( settings ).load( new WindowsAuthenticationServerPlugin() ).start();
    }

    @AfterEach
    void stop() throws Exception {
        // Stopping after every test frees the host, so the next test starts again from these
        // settings.
        host.stop();
    }

    private HttpResponse<String> send( String path, String authorization, String method ) throws Exception {
        // A request with no body lets one helper serve both the GET and the POST requests.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url( path ) ) ).method( method, HttpRequest.BodyPublishers.noBody() );
        if( authorization != null ) {
            request.header( "Authorization", authorization );
        }
        // A new client per call carries no connection or cookies from one request to the next.
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String token( String text ) {
        return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Test
    void basicLoginOfWindowsAccount() throws Exception {
        // The user name is sent without a domain, yet the body names the domain-qualified account
        // STANDIN\alice.
        HttpResponse<String> response = send( "/", "Basic " + token( "alice:Win-Test-1" ), "GET" );
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.body().contains( "user: STANDIN\\alice\n" ), response.body() );
        assertTrue( response.body().contains( "login source: system\n" ), response.body() );
        // A group from the account line appears in the body, so the login carries the account's
        // groups.
        assertTrue( response.body().contains( "STANDIN\\Staff" ), response.body() );
    }

    @Test
    void wrongPasswordGetsChallengeOfAllProtocols() throws Exception {
        HttpResponse<String> response = send( "/", "Basic " + token( "alice:wrong" ), "GET" );
        // With a wrong password the login fails, and the response asks for credentials again.
        assertEquals( 401, response.statusCode() );
        List<String> challenge = response.headers().allValues( "WWW-Authenticate" );
        // There are three challenge headers; the test names only Negotiate and NTLM.
        assertEquals( 3, challenge.size(), challenge.toString() );
        assertTrue( challenge.contains( "Negotiate" ) && challenge.contains( "NTLM" ), challenge.toString() );
    }

    @Test
    void negotiateTokenLogsInTheAccountItNames() throws Exception {
        // The token here is just the Base64 of the account name, and the account it names is
        // logged in.
        HttpResponse<String> response = send( "/", "Negotiate " + token( "STANDIN\\alice" ), "GET" );
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.body().contains( "user: STANDIN\\alice\n" ), response.body() );
    }

    @Test
    void appliedProtocolSettingLimitsTheChallenge() throws Exception {
        HttpResponse<String> page = send( "/host/config?key=system.action&advanced=true&logintype=windows", null, "GET" );
        // The configuration page must offer the windows.protocols field before it can be applied.
        assertTrue( page.body().contains( "\"windows.protocols\"" ), page.body() );
        // The setting goes as query parameters of a POST, and this request sends no Authorization
        // header.
        HttpResponse<String> applied = send( "/host/config/apply?key=system.action&logintype=windows&windows.protocols=Negotiate", null, "POST" );
        assertEquals( 200, applied.statusCode(), applied.body() );

        HttpResponse<String> ntlm = send( "/", "NTLM " + token( "STANDIN\\alice" ), "GET" );
        // Once only Negotiate is applied, an NTLM header is refused, and the challenge no longer
        // lists NTLM.
        assertEquals( 401, ntlm.statusCode() );
        List<String> challenge = ntlm.headers().allValues( "WWW-Authenticate" );
        assertTrue( challenge.contains( "Negotiate" ) && !challenge.contains( "NTLM" ), challenge.toString() );
    }
}
