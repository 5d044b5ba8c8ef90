package com.inet.authentication.passwordfile;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login processor of the password file login with HTTP Digest authentication (RFC 7616, algorithm MD5,
 * quality of protection "auth" or none). It asks for the login data with a 401 and a Digest challenge,
 * and checks the client's Digest answer against the password of the user in the {@link PasswordFile}.
 * A nonce is the time it was made and a keyed hash of that time, so only nonces of this server pass.
 */
public class PasswordFileAuthWUI extends LoginProcessor
{

    /** the login source of the accounts of this login */
    public static final String LOGIN_SOURCE = "passwordfile";

    /** the key that signs the nonces, new on every start */
    private static final byte[] NONCE_KEY = new byte[32];

    /** a parameter of a Digest header: name=value or name="value" */
    private static final Pattern PARAMETER = Pattern.compile( "(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))" );

    static
    {
        new SecureRandom().nextBytes( NONCE_KEY );
    }

    private final PasswordFile passwordFile;

    private String loginID;

    /**
     * Creates the processor.
     * 
     * @param description the login method
     * @param passwordFile the password file
     */
    public PasswordFileAuthWUI( AuthenticationDescription description, PasswordFile passwordFile )
    {
        super( description );
        this.passwordFile = passwordFile;
    }

    /**
     * Returns the user name of a successful login, otherwise null.
     * 
     * @return the user name or null
     */
    @Override
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginSource()
    {
        return LOGIN_SOURCE;
    }

    /**
     * Checks the Digest answer of the Authorization header; on success the user is logged in.
     * 
     * @param request the request
     * @param response the response
     * @return true if the request had a Digest answer
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        loginID = null;
        String authorization = request.getHeader( "Authorization" );
        if( authorization == null || !authorization.startsWith( "Digest " ) )
        {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAMETER.matcher( authorization.substring( 7 ) );
        while( matcher.find() )
        {
            String value = matcher.group( 2 ) != null ? matcher.group( 2 ).replaceAll( "\\\\(.)", "$1" ) : matcher.group( 3 );
            params.put( matcher.group( 1 ).toLowerCase(), value );
        }
        String user = params.get( "username" );
        String nonce = params.get( "nonce" );
        String uri = params.get( "uri" );
        String answer = params.get( "response" );
        String password = passwordFile.getPassword( user );
        if( password == null || nonce == null || uri == null || answer == null || !realm().equals( params.get( "realm" ) )
            || !isValidNonce( nonce ) )
        {
            return true;
        }
        String ha1 = md5( user + ':' + realm() + ':' + password );
        String ha2 = md5( request.getMethod() + ':' + uri );
        String qop = params.get( "qop" );
        String expected = qop == null ? md5( ha1 + ':' + nonce + ':' + ha2 )
                        : md5( ha1 + ':' + nonce + ':' + params.get( "nc" ) + ':' + params.get( "cnonce" ) + ':' + qop + ':' + ha2 );
        if( MessageDigest.isEqual( expected.getBytes( StandardCharsets.US_ASCII ), answer.toLowerCase().getBytes( StandardCharsets.US_ASCII ) ) )
        {
            loginID = user;
        }
        return true;
    }

    /**
     * Sends a 401 with a Digest challenge with a fresh nonce.
     * 
     * @param request the request
     * @param response the response
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        loginID = null;
        response.setHeader( "WWW-Authenticate", "Digest realm=\"" + realm() + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + createNonce() + '"' );
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
    }

    /**
     * Returns the realm of the challenge, the name of the login method.
     * 
     * @return the realm
     */
    private String realm()
    {
        return getAuthenticationDescription().getName();
    }

    /**
     * Creates a nonce: the current time and its keyed hash.
     * 
     * @return the nonce
     */
    private static String createNonce()
    {
        String time = Long.toHexString( System.currentTimeMillis() );
        return time + '.' + sign( time );
    }

    /**
     * Whether a nonce was made by this server.
     * 
     * @param nonce the nonce
     * @return true if so
     */
    private static boolean isValidNonce( String nonce )
    {
        int dot = nonce.indexOf( '.' );
        return dot > 0 && MessageDigest.isEqual( sign( nonce.substring( 0, dot ) ).getBytes( StandardCharsets.US_ASCII ),
                                                 nonce.substring( dot + 1 ).getBytes( StandardCharsets.US_ASCII ) );
    }

    /**
     * Returns the keyed hash of a text.
     * 
     * @param text the text
     * @return the hash as hex
     */
    private static String sign( String text )
    {
        try
        {
            Mac mac = Mac.getInstance( "HmacSHA256" );
            mac.init( new SecretKeySpec( NONCE_KEY, "HmacSHA256" ) );
            return HexFormat.of().formatHex( mac.doFinal( text.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Returns the MD5 hash of a text.
     * 
     * @param text the text
     * @return the hash as lower case hex
     */
    private static String md5( String text )
    {
        try
        {
            return HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
