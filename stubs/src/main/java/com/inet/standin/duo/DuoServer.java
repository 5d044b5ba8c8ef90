package com.inet.standin.duo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Outside-service stand-in: Duo Security's Auth API v2 (the sign-in service that the Duo Push second factor calls
 * at {@code https://} + the setting {@code duopush.host}), not the real service. A small HTTPS server on 127.0.0.1
 * with a self-signed certificate made at start by the JDK's {@code keytool}; the certificate is also written into a
 * trust store (PKCS12, password {@value #TRUSTSTORE_PASSWORD}) that the host's JVM trusts through the settings
 * {@code javax.net.ssl.trustStore} and {@code javax.net.ssl.trustStorePassword}.
 * <p>
 * Every {@code /auth/v2/} request must be signed as Duo's are (HMAC-SHA1 with the secret key over date, method,
 * host, path and the sorted parameters; {@code Authorization: Basic} of integration key and hex signature), else it
 * gets 401. It answers {@code GET /auth/v2/check}, {@code POST /auth/v2/enroll}, {@code POST /auth/v2/enroll_status},
 * {@code POST /auth/v2/preauth}, {@code POST /auth/v2/auth} (push only, {@code async=1}: a {@code txid}) and
 * {@code GET /auth/v2/auth_status}, with Duo's JSON ({@code {"stat":"OK","response":...}} or
 * {@code {"stat":"FAIL","code":...,"message":...}}).
 * <p>
 * The phone's part (unsigned, for a person or a test):
 * <ul>
 * <li>{@code GET /admin}: the enrolments and pushes as JSON;</li>
 * <li>{@code GET|POST /admin/activate[?code=CODE]}: completes the enrolment of an activation code (the
 * {@code activation_url} of an enrolment points here), without a code every waiting one;</li>
 * <li>{@code GET|POST /admin/push?answer=allow|deny[&txid=TXID]}: approves or denies a pending push, without a txid
 * every pending one;</li>
 * <li>{@code GET|POST /admin/bypass?user_id=ID[&on=false]}: the administrator puts a user in bypass status (preauth
 * answers {@code allow}: no push) or takes him out of it;</li>
 * <li>{@code GET /frame/qr?value=...}: the {@code activation_barcode}, a plain placeholder picture (no QR code).</li>
 * </ul>
 * Start it by hand (after the build): {@code java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)"
 * com.inet.standin.duo.DuoServer [PORT [INTEGRATIONKEY SECRETKEY [TRUSTSTORE]]]} (defaults: 8443, the keys
 * {@value #DEFAULT_INTEGRATION_KEY} / {@value #DEFAULT_SECRET_KEY}, {@code stubs/target/duo-truststore.p12}).
 */
public class DuoServer
{

    /**
     * The password of the key store and the trust store.
     */
    public static final String TRUSTSTORE_PASSWORD = "changeit";

    /**
     * The integration key of a stand-in started without keys.
     */
    public static final String DEFAULT_INTEGRATION_KEY = "DISTANDIN00000000000";

    /**
     * The secret key of a stand-in started without keys.
     */
    public static final String DEFAULT_SECRET_KEY = "standinsecret000000000000000000000000000";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String integrationKey;

    private final String secretKey;

    private final Map<String, User> users = new ConcurrentHashMap<>();

    private final Map<String, Push> pushes = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();

    private HttpsServer server;

    private ExecutorService executor;

    private Path trustStore;

    /**
     * Creates the stand-in for one integration (application) of Duo.
     * @param integrationKey the integration key the requests must name
     * @param secretKey the secret key the requests must be signed with
     */
    public DuoServer( String integrationKey, String secretKey )
    {
        this.integrationKey = integrationKey;
        this.secretKey = secretKey;
    }

    /**
     * Makes the certificate, writes the trust store and starts the server on 127.0.0.1.
     * @param port the port, 0 for any free port
     * @param trustStore the file to write the trust store with the certificate to
     * @return this
     * @throws Exception if the certificate can't be made or the server can't start
     */
    public DuoServer start( int port, Path trustStore ) throws Exception
    {
        Path dir = Files.createTempDirectory( "duo-standin" );
        Path keyStoreFile = dir.resolve( "server.p12" );
        Process keytool = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair",
                                              "-alias", "duo", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                                              "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "30", "-storetype", "PKCS12",
                                              "-keystore", keyStoreFile.toString(), "-storepass", TRUSTSTORE_PASSWORD, "-keypass",
                                              TRUSTSTORE_PASSWORD ).redirectErrorStream( true ).start();
        String output = new String( keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        if( keytool.waitFor() != 0 )
        {
            throw new IOException( "keytool failed: " + output );
        }
        KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = Files.newInputStream( keyStoreFile ) )
        {
            keyStore.load( in, TRUSTSTORE_PASSWORD.toCharArray() );
        }
        Files.delete( keyStoreFile );
        Files.delete( dir );

        KeyStore trust = KeyStore.getInstance( "PKCS12" );
        trust.load( null, null );
        trust.setCertificateEntry( "duo-standin", keyStore.getCertificate( "duo" ) );
        if( trustStore.getParent() != null )
        {
            Files.createDirectories( trustStore.getParent() );
        }
        try( OutputStream out = Files.newOutputStream( trustStore ) )
        {
            trust.store( out, TRUSTSTORE_PASSWORD.toCharArray() );
        }
        this.trustStore = trustStore;

        KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keys.init( keyStore, TRUSTSTORE_PASSWORD.toCharArray() );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        ssl.init( keys.getKeyManagers(), null, null );

        server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        executor = Executors.newCachedThreadPool();
        server.setExecutor( executor );
        server.createContext( "/", this::handle );
        server.start();
        return this;
    }

    /**
     * Returns the API host as the setting {@code duopush.host} names it.
     * @return {@code 127.0.0.1:<port>}
     */
    public String getHost()
    {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Returns the trust store with the certificate of this server.
     * @return the file
     */
    public Path getTrustStore()
    {
        return trustStore;
    }

    /**
     * Stops the server.
     */
    public void stop()
    {
        server.stop( 0 );
        executor.shutdownNow();
    }

    /**
     * The phone's part of an enrolment: completes the enrolment of an activation code.
     * @param code the activation code (with or without {@code duo://}); null for every waiting enrolment
     * @return the number of enrolments completed
     */
    public int activate( String code )
    {
        String plain = code == null ? null : code.replaceFirst( "^duo://", "" );
        int count = 0;
        for( User user : users.values() )
        {
            synchronized( user )
            {
                if( !user.active && ( plain == null || plain.equals( user.activationCode ) ) && user.expiration > now() )
                {
                    user.active = true;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The administrator's part: puts a user in bypass status (preauth answers {@code allow}) or takes him out of it.
     * @param userId the Duo user ID
     * @param bypass true for bypass status
     * @return the number of users changed: 0 for an unknown user, else 1
     */
    public int bypass( String userId, boolean bypass )
    {
        User user = userId == null ? null : users.get( userId );
        if( user == null )
        {
            return 0;
        }
        user.bypass = bypass;
        return 1;
    }

    /**
     * The phone's part of a push: approves or denies a pending push.
     * @param txid the transaction id of the push; null for every pending push
     * @param allow true to approve, false to deny
     * @return the number of pushes answered
     */
    public int answer( String txid, boolean allow )
    {
        int count = 0;
        for( Map.Entry<String, Push> entry : pushes.entrySet() )
        {
            Push push = entry.getValue();
            synchronized( push )
            {
                if( "waiting".equals( push.result ) && ( txid == null || txid.equals( entry.getKey() ) ) )
                {
                    push.result = allow ? "allow" : "deny";
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Answers a request.
     * @param exchange the request and its answer
     * @throws IOException if the answer can't be written
     */
    private void handle( HttpExchange exchange ) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> params = parse( exchange.getRequestURI().getRawQuery() );
            if( "POST".equals( method ) )
            {
                // a signed POST has its parameters in the form body only; the admin URLs take both
                Map<String, String> form = parse( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
                if( path.startsWith( "/auth/v2/" ) )
                {
                    params.clear();
                }
                params.putAll( form );
            }
            if( path.startsWith( "/auth/v2/" ) )
            {
                String failure = checkSignature( exchange, method, path, params );
                if( failure != null )
                {
                    int code = failure.startsWith( "Missing" ) ? 40101 : failure.contains( "integration key" ) ? 40102 : 40103;
                    send( exchange, 401, fail( code, failure, null ) );
                    return;
                }
                api( exchange, method, path, params );
            }
            else if( path.equals( "/admin" ) )
            {
                send( exchange, 200, state() );
            }
            else if( path.equals( "/admin/activate" ) )
            {
                send( exchange, 200, Map.of( "activated", activate( params.get( "code" ) ) ) );
            }
            else if( path.equals( "/admin/bypass" ) )
            {
                send( exchange, 200, Map.of( "bypassed", bypass( params.get( "user_id" ), !"false".equals( params.get( "on" ) ) ) ) );
            }
            else if( path.equals( "/admin/push" ) && ( "allow".equals( params.get( "answer" ) ) || "deny".equals( params.get( "answer" ) ) ) )
            {
                send( exchange, 200, Map.of( "answered", answer( params.get( "txid" ), "allow".equals( params.get( "answer" ) ) ) ) );
            }
            else if( path.equals( "/frame/qr" ) )
            {
                BufferedImage image = new BufferedImage( 164, 164, BufferedImage.TYPE_BYTE_GRAY );
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write( image, "png", png );
                exchange.getResponseHeaders().set( "Content-Type", "image/png" );
                exchange.sendResponseHeaders( 200, png.size() );
                exchange.getResponseBody().write( png.toByteArray() );
            }
            else
            {
                send( exchange, 404, fail( 40401, "Resource not found", null ) );
            }
        }
        catch( RuntimeException e )
        {
            send( exchange, 500, fail( 50000, String.valueOf( e ), null ) );
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * Answers a signed request of the Auth API.
     */
    private void api( HttpExchange exchange, String method, String path, Map<String, String> params ) throws IOException
    {
        String call = method + " " + path.substring( "/auth/v2/".length() );
        switch( call )
        {
            case "GET check":
                send( exchange, 200, ok( Map.of( "time", now() ) ) );
                return;
            case "POST enroll":
            {
                User user = new User();
                user.id = "DU" + random( 18 );
                user.name = params.getOrDefault( "username", user.id.toLowerCase() );
                user.activationCode = random( 20 );
                long validSecs = Long.parseLong( params.getOrDefault( "valid_secs", "86400" ) );
                user.expiration = now() + validSecs;
                users.put( user.id, user );
                String base = "https://" + exchange.getRequestHeaders().getFirst( "Host" );
                Map<String, Object> response = new LinkedHashMap<>();
                response.put( "activation_barcode", base + "/frame/qr?value=" + encode( "duo://" + user.activationCode ) );
                response.put( "activation_code", "duo://" + user.activationCode );
                response.put( "activation_url", base + "/admin/activate?code=" + user.activationCode );
                response.put( "expiration", user.expiration );
                response.put( "user_id", user.id );
                response.put( "username", user.name );
                send( exchange, 200, ok( response ) );
                return;
            }
            case "POST enroll_status":
            {
                if( !params.containsKey( "user_id" ) || !params.containsKey( "activation_code" ) )
                {
                    send( exchange, 400, fail( 40001, "Missing required request parameters", "user_id, activation_code" ) );
                    return;
                }
                User user = users.get( params.get( "user_id" ) );
                String code = params.get( "activation_code" ).replaceFirst( "^duo://", "" );
                String status = user == null || !code.equals( user.activationCode ) ? "invalid"
                                : user.active ? "success" : user.expiration > now() ? "waiting" : "invalid";
                send( exchange, 200, ok( status ) );
                return;
            }
            case "POST preauth":
            {
                User user = findUser( params );
                Map<String, Object> response = new LinkedHashMap<>();
                if( user == null || !user.active )
                {
                    response.put( "result", "enroll" );
                    response.put( "status_msg", "Enroll an authentication device to proceed" );
                }
                else if( user.bypass )
                {
                    response.put( "result", "allow" );
                    response.put( "status_msg", "Bypass user" );
                }
                else
                {
                    response.put( "result", "auth" );
                    response.put( "status_msg", "Account is active" );
                    response.put( "devices", List.of( Map.of( "device", "DP" + user.id.substring( 2 ), "type", "phone", "display_name",
                                                              "Duo Mobile (stand-in)", "capabilities", List.of( "push" ) ) ) );
                }
                send( exchange, 200, ok( response ) );
                return;
            }
            case "POST auth":
            {
                User user = findUser( params );
                if( user == null || !user.active )
                {
                    send( exchange, 400, fail( 40002, "Invalid request parameters", "user_id" ) );
                    return;
                }
                if( !"push".equals( params.get( "factor" ) ) )
                {
                    send( exchange, 400, fail( 40002, "Invalid request parameters", "factor" ) );
                    return;
                }
                if( !"1".equals( params.get( "async" ) ) )
                {
                    // the stand-in answers pushes only asynchronously, as the plugin asks for them
                    send( exchange, 400, fail( 40002, "Invalid request parameters", "async" ) );
                    return;
                }
                Push push = new Push();
                push.userId = user.id;
                String txid = params.containsKey( "txid" ) ? params.get( "txid" ) : java.util.UUID.randomUUID().toString();
                pushes.put( txid, push );
                send( exchange, 200, ok( Map.of( "txid", txid ) ) );
                return;
            }
            case "GET auth_status":
            {
                Push push = pushes.get( params.getOrDefault( "txid", "" ) );
                if( push == null )
                {
                    send( exchange, 400, fail( 40002, "Invalid request parameters", "txid" ) );
                    return;
                }
                String result;
                synchronized( push )
                {
                    result = push.result;
                }
                Map<String, Object> response = new LinkedHashMap<>();
                response.put( "result", result );
                switch( result )
                {
                    case "allow":
                        response.put( "status", "allow" );
                        response.put( "status_msg", "Success. Logging you in..." );
                        break;
                    case "deny":
                        response.put( "status", "deny" );
                        response.put( "status_msg", "Login request denied." );
                        break;
                    default:
                        response.put( "status", "pushed" );
                        response.put( "status_msg", "Pushed a login request to your device..." );
                }
                send( exchange, 200, ok( response ) );
                return;
            }
            default:
                send( exchange, 404, fail( 40401, "Resource not found", null ) );
        }
    }

    /**
     * Checks the Date and Authorization headers of a request as Duo does.
     * @return null if the request is signed with the keys, else the reason
     */
    private String checkSignature( HttpExchange exchange, String method, String path, Map<String, String> params )
    {
        String date = exchange.getRequestHeaders().getFirst( "Date" );
        String authorization = exchange.getRequestHeaders().getFirst( "Authorization" );
        if( date == null || authorization == null || !authorization.startsWith( "Basic " ) )
        {
            return "Missing request credentials";
        }
        String credentials;
        try
        {
            credentials = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            return "Invalid request credentials";
        }
        int colon = credentials.indexOf( ':' );
        if( colon < 0 || !integrationKey.equals( credentials.substring( 0, colon ) ) )
        {
            return "Invalid integration key in request credentials";
        }
        StringBuilder canonical = new StringBuilder();
        canonical.append( date ).append( '\n' ).append( method ).append( '\n' );
        canonical.append( exchange.getRequestHeaders().getFirst( "Host" ).toLowerCase() ).append( '\n' ).append( path ).append( '\n' );
        String separator = "";
        for( Map.Entry<String, String> param : params.entrySet() )
        {
            canonical.append( separator ).append( encode( param.getKey() ) ).append( '=' ).append( encode( param.getValue() ) );
            separator = "&";
        }
        try
        {
            Mac mac = Mac.getInstance( "HmacSHA1" );
            mac.init( new SecretKeySpec( secretKey.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
            String expected = HexFormat.of().formatHex( mac.doFinal( canonical.toString().getBytes( StandardCharsets.UTF_8 ) ) );
            String given = credentials.substring( colon + 1 ).toLowerCase();
            if( !MessageDigest.isEqual( expected.getBytes( StandardCharsets.US_ASCII ), given.getBytes( StandardCharsets.US_ASCII ) ) )
            {
                return "Invalid signature in request credentials";
            }
        }
        catch( java.security.GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
        return null;
    }

    /**
     * Returns the user that a request names by {@code user_id} or {@code username}.
     */
    private User findUser( Map<String, String> params )
    {
        String id = params.get( "user_id" );
        if( id != null )
        {
            return users.get( id );
        }
        for( User user : users.values() )
        {
            if( user.name.equals( params.get( "username" ) ) )
            {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns the enrolments and pushes.
     */
    private Map<String, Object> state()
    {
        List<Map<String, Object>> enrollments = new ArrayList<>();
        for( User user : users.values() )
        {
            enrollments.add( Map.of( "user_id", user.id, "username", user.name, "activation_code", user.activationCode, "status",
                                     user.active ? "success" : user.expiration > now() ? "waiting" : "invalid" ) );
        }
        List<Map<String, Object>> pending = new ArrayList<>();
        for( Map.Entry<String, Push> entry : pushes.entrySet() )
        {
            pending.add( Map.of( "txid", entry.getKey(), "user_id", entry.getValue().userId, "result", entry.getValue().result ) );
        }
        return Map.of( "enrollments", enrollments, "pushes", pending );
    }

    /**
     * Reads the form-encoded parameters of a query or body, sorted by name.
     */
    private static Map<String, String> parse( String raw )
    {
        Map<String, String> params = new TreeMap<>();
        if( raw == null || raw.isEmpty() )
        {
            return params;
        }
        for( String pair : raw.split( "&" ) )
        {
            int equals = pair.indexOf( '=' );
            String name = equals < 0 ? pair : pair.substring( 0, equals );
            String value = equals < 0 ? "" : pair.substring( equals + 1 );
            params.put( URLDecoder.decode( name, StandardCharsets.UTF_8 ), URLDecoder.decode( value, StandardCharsets.UTF_8 ) );
        }
        return params;
    }

    /**
     * Percent-encodes as Duo's signature does (RFC 3986).
     */
    private static String encode( String text )
    {
        return URLEncoder.encode( text, StandardCharsets.UTF_8 ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
    }

    private static Map<String, Object> ok( Object response )
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put( "stat", "OK" );
        answer.put( "response", response );
        return answer;
    }

    private static Map<String, Object> fail( int code, String message, String detail )
    {
        Map<String, Object> answer = new HashMap<>();
        answer.put( "stat", "FAIL" );
        answer.put( "code", code );
        answer.put( "message", message );
        if( detail != null )
        {
            answer.put( "message_detail", detail );
        }
        return answer;
    }

    private void send( HttpExchange exchange, int status, Object json ) throws IOException
    {
        byte[] body = gson.toJson( json ).getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json" );
        exchange.sendResponseHeaders( status, body.length );
        exchange.getResponseBody().write( body );
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    private static String random( int length )
    {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < length; i++ )
        {
            text.append( chars.charAt( RANDOM.nextInt( chars.length() ) ) );
        }
        return text.toString();
    }

    /**
     * A Duo user made by an enrolment, active once the enrolment is completed.
     */
    private static class User
    {
        private String id;

        private String name;

        private String activationCode;

        private long expiration;

        private volatile boolean active;

        private volatile boolean bypass;
    }

    /**
     * A push sent to the phone of a user: {@code waiting} until it is answered with {@code allow} or {@code deny}.
     */
    private static class Push
    {
        private String userId;

        private volatile String result = "waiting";
    }

    /**
     * Starts the stand-in.
     * @param args [PORT [INTEGRATIONKEY SECRETKEY [TRUSTSTORE]]]
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8443;
        String ikey = args.length > 2 ? args[1] : DEFAULT_INTEGRATION_KEY;
        String skey = args.length > 2 ? args[2] : DEFAULT_SECRET_KEY;
        Path trust = Path.of( args.length > 3 ? args[3] : "stubs/target/duo-truststore.p12" );
        DuoServer duo = new DuoServer( ikey, skey ).start( port, trust );
        System.out.println( "Duo stand-in on https://" + duo.getHost() + " (trust store " + trust.toAbsolutePath() + ")" );
    }
}
