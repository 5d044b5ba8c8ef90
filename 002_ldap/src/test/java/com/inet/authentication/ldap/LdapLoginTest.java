/*
 * Starts an in-memory UnboundID directory on the loopback address, loaded from directory.ldif,
 * points the host's LDAP login at it and logs in with HTTP Basic. The page must name the user, the
 * account name and the groups from the directory, a wrong password must give 401, and a second
 * user must get in. An access-log handler counts the open connections, so the test can check at
 * the end that the logins left none open.
 */
package com.inet.authentication.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.inet.standin.Host;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Drives the LDAP login of the plugin (4.1) in the started host against the UnboundID in-memory directory server,
 * loaded with directory.ldif of 003_ldap.
 */
public class LdapLoginTest
{
    /**
     * A new HttpClient for each request keeps no cookies, so each call authenticates afresh with
     * its Basic header.
     */
    private static HttpResponse<String> get( Host host, String user, String password ) throws Exception
    {
        String basic = Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( StandardCharsets.UTF_8 ) );
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( host.url( "/" ) ) ).header( "Authorization", "Basic " + basic ).build(),
                                                HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    void loginNamesUserAndGroups() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=example,dc=com" );
        // Without a schema the server checks no attributes, so the LDIF entries load as they are.
        config.setSchema( null );
        // Port 0 lets the system choose a free port, read back with getListenPort for the login
        // URL.
        config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", InetAddress.getLoopbackAddress(), 0, null ) );
        AtomicInteger connections = new AtomicInteger(); // the open connections, counted by the access log
        config.setAccessLogHandler( new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                String message = record.getMessage();
                // A connect adds 1 and a disconnect subtracts 1, and other log lines such as binds
                // and searches add 0.
                connections.addAndGet( message.contains( " DISCONNECT " ) ? -1 : message.contains( " CONNECT " ) ? 1 : 0 );
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        } );
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer( config );
        // True clears the directory before the import, leaving only the entries of directory.ldif.
        directory.importFromLDIF( true, new LDIFReader( getClass().getResourceAsStream( "/directory.ldif" ) ) );
        directory.startListening();
        Properties props = new Properties();
        props.setProperty( "login.1", "ldap" );
        props.setProperty( "login.1.ldap.loginurl", "ldap://127.0.0.1:" + directory.getListenPort() + "/" );
        Host host = new Host( props ).load( new LdapAuthenticationServerPlugin() ).start();
        try
        {
            HttpResponse<String> response = get( host, "alice", "pw" );
            assertEquals( 200, response.statusCode(), response.body() );
            String page = response.body();
            assertTrue( page.contains( "user: alice\n" ), page );
            assertTrue( page.contains( "login source: system\n" ), page );
            assertTrue( page.contains( "account: Alice Smith\n" ), page ); // the new account's name from the directory
            // the group of memberOf, the group it is nested in, and the POSIX group
            assertTrue( page.contains( "cn=developers,ou=groups,dc=example,dc=com" ), page );
            assertTrue( page.contains( "cn=staff,ou=groups,dc=example,dc=com" ), page );
            assertTrue( page.contains( "example.com\\admins" ), page );
            assertEquals( 401, get( host, "alice", "wrong" ).statusCode() );
            assertEquals( 200, get( host, "bob", "pw" ).statusCode() );
            // Waits at most 50 times 100 ms, about 5 seconds, and stops early once the count
            // reaches 0.
            for( int i = 0; i < 50 && connections.get() > 0; i++ )
            {
                Thread.sleep( 100 ); // the server logs a disconnect after the client closed
            }
            assertEquals( 0, connections.get() ); // the logins leave no connection open
        }
        finally
        {
            // Runs even when an assertion fails, so neither the host nor the listener stays up for
            // other tests.
            host.stop();
            directory.shutDown( true );
        }
    }
}
