package com.inet.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.inet.config.ConfigurationManager;

/**
 * Host stand-in: reversible encryption of secrets that are kept in the configuration (AES/GCM).
 * <p>
 * The key is the configuration value {@code encryption.key} (Base64 of 16, 24 or 32 bytes); without one a key is
 * made at first use and kept while the program runs. An encrypted value is {@code "aes:"} followed by the Base64
 * of the random IV and the cipher text.
 */
public class Encryption
{

    private static final String PREFIX = "aes:";

    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKey generatedKey;

    /**
     * Encrypts a text.
     * @param value the text, may be null
     * @return the encrypted text; null for null
     */
    public static String encrypt( String value )
    {
        if( value == null )
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes( iv );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec( 128, iv ) );
            byte[] encrypted = cipher.doFinal( value.getBytes( StandardCharsets.UTF_8 ) );
            ByteBuffer data = ByteBuffer.allocate( iv.length + encrypted.length ).put( iv ).put( encrypted );
            return PREFIX + Base64.getEncoder().encodeToString( data.array() );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Decrypts a text made by {@link #encrypt(String)}. A text that is not encrypted is returned as it is.
     * @param value the encrypted text, may be null
     * @return the plain text; empty for null
     * @throws IllegalStateException if the text was encrypted with another key or was changed
     */
    public static String decrypt( String value )
    {
        if( value == null )
        {
            return "";
        }
        if( !value.startsWith( PREFIX ) )
        {
            return value;
        }
        try
        {
            byte[] data = Base64.getDecoder().decode( value.substring( PREFIX.length() ) );
            Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
            cipher.init( Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec( 128, data, 0, IV_LENGTH ) );
            return new String( cipher.doFinal( data, IV_LENGTH, data.length - IV_LENGTH ), StandardCharsets.UTF_8 );
        }
        catch( GeneralSecurityException | IllegalArgumentException e )
        {
            throw new IllegalStateException( "The value can't be decrypted", e );
        }
    }

    /**
     * Returns the key: the configured one or the one made for this run.
     * @return the key
     * @throws GeneralSecurityException if no key can be made
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException
    {
        String configured = ConfigurationManager.getInstance().getCurrent().get( "encryption.key" );
        if( !StringFunctions.isEmpty( configured ) )
        {
            return new SecretKeySpec( Base64.getDecoder().decode( configured.trim() ), "AES" );
        }
        if( generatedKey == null )
        {
            KeyGenerator generator = KeyGenerator.getInstance( "AES" );
            generator.init( 256 );
            generatedKey = generator.generateKey();
        }
        return generatedKey;
    }
}
