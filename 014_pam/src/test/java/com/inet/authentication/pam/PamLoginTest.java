/*
 * Starts a host whose only login method is pam, then sends HTTP Basic requests for a Unix account
 * and checks the page the host returns. Each test gets a fresh host in start and stops it in stop,
 * so tests share no host state. The account and its group must exist on the machine before the
 * run.
 */
package com.inet.authentication.pam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.standin.Host;

/**
 * Logs in a local Unix user through the machine's PAM; .ci/run creates the user pamtest in the group pamtesters.
 */
public class PamLoginTest {

    private Host host;

    @BeforeEach
    void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty( "login.1", "pam" );
        host = new Host( settings ).load( new PamAuthenticationServerPlugin() ).start();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * Builds the Basic header by hand: user and password are joined by a colon, encoded as UTF-8,
     * then as Base64. A new client per call keeps no cookies, so every request has to authenticate
     * again.
     */
    private HttpResponse<String> get( String user, String password ) throws Exception {
        String basic = Base64.getEncoder().encodeToString( ( user + ':' + password ).getBytes( StandardCharsets.UTF_8 ) );
        HttpRequest request = HttpRequest.newBuilder( URI.create( host.url( "/" ) ) ).header( "Authorization", "Basic " + basic ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void unixUserLogsInWithHisGroupsAsRoles() throws Exception {
        HttpResponse<String> response = get( "pamtest", "Pam-Test-1" );
        assertEquals( 200, response.statusCode(), response.body() );
        // The trailing newline makes the match end at the line end, so a longer user name would
        // not pass.
        assertTrue( response.body().contains( "user: pamtest\n" ), response.body() );
        assertTrue( response.body().contains( "login source: system\n" ), response.body() );
        // The page lists the Unix groups of the account as its roles; the newline again keeps a
        // longer group name from matching.
        assertTrue( response.body().contains( "roles: pamtesters\n" ), response.body() );
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpResponse<String> response = get( "pamtest", "wrong" );
        assertEquals( 401, response.statusCode() );
        // A refused login must answer with a Basic challenge so the client can retry; a missing
        // header becomes an empty string and fails the check.
        assertTrue( response.headers().firstValue( "WWW-Authenticate" ).orElse( "" ).startsWith( "Basic" ) );
    }
}
