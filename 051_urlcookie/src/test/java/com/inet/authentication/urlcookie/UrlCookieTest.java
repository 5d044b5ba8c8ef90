/*
 * Starts a host with the URL cookie plugin for each test and sends GET requests to it, checking
 * the Set-Cookie headers and the page body built from the passed-on request.
 */
package com.inet.authentication.urlcookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.standin.Host;

/**
 * Drives the URL cookie filter through the plugin in the started host.
 */
public class UrlCookieTest {

    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = new Host( new Properties() ).load( new UrlCookieServerPlugin() ).start();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private HttpResponse<String> get( String path ) throws Exception {
        // Builds a fresh client per call; without a cookie handler it resends no earlier cookies,
        // so only the query can give them.
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( host.url( path ) ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void queryCookiesAreSetAndPassedOn() throws Exception {
        // %3D decodes to "=", so SSO gets the value a=b; x=1 lacks the prefix and is skipped, and
        // the two cookies keep their query order.
        HttpResponse<String> response = get( "/page?cookie.SSO=a%3Db&x=1&cookie.lang=en" );
        List<String> setCookies = response.headers().allValues( "Set-Cookie" );
        assertEquals( 2, setCookies.size(), setCookies.toString() );
        assertTrue( setCookies.get( 0 ).startsWith( "SSO=" ), setCookies.toString() );
        assertTrue( setCookies.get( 1 ).startsWith( "lang=en" ), setCookies.toString() );
        assertTrue( response.body().contains( "cookie: SSO=a=b" ), response.body() );
        assertTrue( response.body().contains( "cookie: lang=en" ), response.body() );
    }

    @Test
    void requestWithoutQueryCookiesSetsNone() throws Exception {
        // Each parameter must give no cookie: "cookie" lacks the dot, "cookie." has an empty name,
        // "a b" holds a space, and "d;e" a semicolon.
        HttpResponse<String> response = get( "/page?cookie=x&cookie.=y&cookie.a%20b=1&cookie.c=d%3Be" );
        assertEquals( 200, response.statusCode() );
        assertTrue( response.headers().allValues( "Set-Cookie" ).isEmpty() );
    }
}
