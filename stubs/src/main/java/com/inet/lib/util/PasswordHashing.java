package com.inet.lib.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Host stand-in: salted password hashes (PBKDF2 with HMAC-SHA256). A hash reads
 * {@code pbkdf2$<iterations>$<salt base64>$<hash base64>}.
 */
public class PasswordHashing
{

    private static final int ITERATIONS = 10000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Hashes a password with a new random salt.
     * @param password the password
     * @return the hash
     */
    public static String hash( char[] password )
    {
        byte[] salt = new byte[16];
        RANDOM.nextBytes( salt );
        Base64.Encoder base64 = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + base64.encodeToString( salt ) + "$" + base64.encodeToString( pbkdf2( password, salt, ITERATIONS ) );
    }

    /**
     * Whether a password matches a hash.
     * @param hash the hash made by {@link #hash(char[])}, may be null
     * @param password the password
     * @return true if it matches; false for a null or malformed hash
     */
    public static boolean isMatching( String hash, char[] password )
    {
        if( hash == null || password == null )
        {
            return false;
        }
        String[] parts = hash.split( "\\$" );
        if( parts.length != 4 || !"pbkdf2".equals( parts[0] ) )
        {
            return false;
        }
        try
        {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] expected = base64.decode( parts[3] );
            return MessageDigest.isEqual( expected, pbkdf2( password, base64.decode( parts[2] ), Integer.parseInt( parts[1] ) ) );
        }
        catch( IllegalArgumentException e )
        {
            return false;
        }
    }

    private static byte[] pbkdf2( char[] password, byte[] salt, int iterations )
    {
        try
        {
            PBEKeySpec spec = new PBEKeySpec( password, salt, iterations, 256 );
            return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
