package com.inet.authentication.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.lib.util.Encryption;
import com.inet.standin.Host;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldif.LDIFReader;

/**
 * Drives the LDAP login of the plugin in the started host against the UnboundID in-memory directory server, loaded
 * with directory.ldif.
 */
public class LdapLoginTest
{
    private InMemoryDirectoryServer directory;

    /** The binds with alice's entry (a bind that counts toward a lockout). */
    private final AtomicInteger binds = new AtomicInteger();

    /** The open connections of the directory server, counted by its access log. */
    private final AtomicInteger connections = new AtomicInteger();

    private Host host;

    /**
     * Stops the host and the directory server.
     * @throws Exception if the stop fails
     */
    @AfterEach
    void stop() throws Exception
    {
        host.stop();
        directory.shutDown( true );
    }

    /**
     * Starts the directory server on 127.0.0.1 without schema checking, as its command-line tool does, with a second
     * listener "replica" (a second server with the same directory).
     * @param searchNeedsBind true if anonymous searches are refused
     * @return the URL of the server
     * @throws Exception if the start fails
     */
    private String startDirectory( boolean searchNeedsBind ) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=example,dc=com" );
        config.setSchema( null );
        config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", InetAddress.getLoopbackAddress(), 0, null ),
                                   InMemoryListenerConfig.createLDAPConfig( "replica", InetAddress.getLoopbackAddress(), 0, null ) );
        // the access log counts the binds and the open connections (an operation interceptor would keep it from
        // logging the disconnects)
        config.setAccessLogHandler( new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                String message = record.getMessage();
                if( message.contains( " BIND REQUEST " ) && message.contains( " dn=\"uid=alice," ) )
                {
                    binds.incrementAndGet();
                }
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
        if( searchNeedsBind )
        {
            config.setAuthenticationRequiredOperationTypes( OperationType.SEARCH );
        }
        directory = new InMemoryDirectoryServer( config );
        directory.importFromLDIF( true, new LDIFReader( getClass().getResourceAsStream( "/directory.ldif" ) ) );
        directory.startListening();
        return "ldap://127.0.0.1:" + directory.getListenPort() + "/";
    }

    /**
     * Returns the URL of a port on 127.0.0.1 where no server listens.
     * @return the URL
     * @throws Exception if no port is free
     */
    private static String closedUrl() throws Exception
    {
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            return "ldap://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Starts the host with the plugin and LDAP as the login method.
     * @param settings the settings of the login method, key and value in turn
     * @throws Exception if the start fails
     */
    private void startHost( String... settings ) throws Exception
    {
        Properties props = new Properties();
        props.setProperty( "login.1", "ldap" );
        for( int i = 0; i < settings.length; i += 2 )
        {
            props.setProperty( "login.1." + settings[i], settings[i + 1] );
        }
        host = new Host( props ).load( new LdapAuthenticationServerPlugin() ).start();
    }

    private HttpResponse<String> send( String path, String user, String password, String body ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( host.url( path ) ) );
        if( user != null )
        {
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        if( body != null )
        {
            request.POST( HttpRequest.BodyPublishers.ofString( body ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private JsonObject json( String path, String body ) throws Exception
    {
        return JsonParser.parseString( send( path, null, null, body ).body() ).getAsJsonObject();
    }

    @Test
    void loginSkipsUnreachableServerAndNamesGroups() throws Exception
    {
        startHost( "ldap.loginurl", "[\"" + closedUrl() + "\", \"" + startDirectory( false ) + "\"]" );
        HttpResponse<String> response = send( "/", "alice", "pw", null );
        assertEquals( 200, response.statusCode(), response.body() );
        String page = response.body();
        assertTrue( page.contains( "user: alice\n" ), page );
        assertTrue( page.contains( "login source: system\n" ), page );
        // the group of memberOf, the group it is nested in, and the POSIX group
        assertTrue( page.contains( "cn=developers,ou=groups,dc=example,dc=com" ), page );
        assertTrue( page.contains( "example.com\\staff" ), page );
        assertTrue( page.contains( "cn=admins,ou=groups,dc=example,dc=com" ), page );
        binds.set( 0 );
        assertEquals( 401, send( "/", "alice", "wrong", null ).statusCode() );
        assertEquals( 1, binds.get() ); // a wrong password is tried once
    }

    @Test
    void parallelLoginSearchesWithBindUser() throws Exception
    {
        startHost( "ldap.loginurl", "[\"" + closedUrl() + "\", \"" + startDirectory( true ) + "\"]", //
                   "ldap.server_mode", "parallel", //
                   "ldap.bind_user", "cn=reader,dc=example,dc=com", //
                   "ldap.bind_password", Encryption.encrypt( "readerpw" ) );
        HttpResponse<String> response = send( "/", "alice", "pw", null );
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.body().contains( "developers" ), response.body() );
    }

    @Test
    void parallelLoginsCloseTheirConnections() throws Exception
    {
        String url = startDirectory( false );
        startHost( "ldap.loginurl", "[\"" + url + "\", \"ldap://127.0.0.1:" + directory.getListenPort( "replica" ) + "/\"]", //
                   "ldap.server_mode", "parallel" );
        assertEquals( 401, send( "/", "alice", "wrong", null ).statusCode() );
        assertEquals( 401, send( "/", "nobody", "pw", null ).statusCode() );
        assertEquals( 200, send( "/", "alice", "pw", null ).statusCode() );
        for( int i = 0; i < 50 && connections.get() > 0; i++ )
        {
            Thread.sleep( 100 ); // the server logs a disconnect after the client closed
        }
        assertEquals( 0, connections.get() );
    }

    @Test
    void newAccountGetsNameAndMailFromDirectory() throws Exception
    {
        startHost( "ldap.loginurl", startDirectory( false ) );
        HttpResponse<String> response = send( "/", "bob", "pw", null );
        assertTrue( response.body().contains( "account: Bob Jones\n" ), response.body() );
        UserAccount account = UserManager.getInstance().findActiveUserAccount( "system", "bob" );
        assertEquals( "bob@example.com", account.getValue( UsersAndGroups.FIELD_EMAIL ) );
    }

    @Test
    void settingsPageValidatesAndAppliesForNextLogin() throws Exception
    {
        String running = startDirectory( false );
        String closed = closedUrl();
        startHost( "ldap.loginurl", closed );
        assertEquals( 401, send( "/", "alice", "pw", null ).statusCode() );

        JsonObject page = json( "/host/config?key=system.action&logintype=ldap", null );
        assertEquals( 9, page.getAsJsonArray( "properties" ).size(), page.toString() );
        page.getAsJsonArray( "properties" ).forEach( p -> assertTrue( p.getAsJsonObject().get( "visible" ).getAsBoolean(), p.toString() ) );
        assertTrue( page.toString().contains( "\"key\":\"parallel\"" ), page.toString() );

        String validate = "/host/config/validate?key=system.action";
        String wrongUrl = json( validate, "{\"logintype\":\"ldap\",\"ldap.loginurl\":[[\"http://127.0.0.1/\"]]}" ).toString();
        assertTrue( wrongUrl.contains( "ldap://" ), wrongUrl );
        assertTrue( json( validate, "{\"logintype\":\"ldap\"}" ).toString().contains( closed ) );
        assertEquals( 0, json( validate, "{\"logintype\":\"ldap\",\"ldap.loginurl\":[[\"" + running + "\"]]}" ).getAsJsonArray( "messages" ).size() );

        JsonObject applied = json( "/host/config/apply?key=system.action", "{\"logintype\":\"ldap\",\"ldap.loginurl\":[[\"" + running
                        + "\"]],\"ldap.bind_user\":\"cn=reader,dc=example,dc=com\",\"ldap.bind_password\":\"readerpw\"}" );
        JsonObject settings = applied.getAsJsonObject( "settings" );
        assertEquals( "[\"" + running + "\"]", settings.get( "ldap.loginurl" ).getAsString(), applied.toString() );
        assertEquals( "readerpw", Encryption.decrypt( settings.get( "ldap.bind_password" ).getAsString() ) );
        JsonObject values = json( "/host/config?key=system.action&logintype=ldap", null ).getAsJsonObject( "values" );
        assertEquals( "******", values.get( "ldap.bind_password" ).getAsString() );
        assertEquals( 200, send( "/", "alice", "pw", null ).statusCode() );
    }
}
