package com.inet.standin.webauthn;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Outside-service stand-in: a WebAuthn authenticator (a security key or the platform authenticator behind the
 * browser's {@code navigator.credentials}), not a real device. It does in software what such a device and the
 * browser do together: it makes an EC P-256 key pair for each new credential, answers {@code create} with a
 * "none" attestation and {@code get} with a signed assertion, and writes the client data JSON the browser would
 * write. The user is always present and verified.
 */
public class SoftwareAuthenticator {

    private static final byte FLAG_USER_PRESENT = 0x01;

    private static final byte FLAG_USER_VERIFIED = 0x04;

    private static final byte FLAG_ATTESTED_DATA = 0x40;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Credential> credentials = new ConcurrentHashMap<>();

    private final Map<String, byte[]> latestCredentials = new ConcurrentHashMap<>();

    /**
     * What {@code navigator.credentials.create} returns: a new credential.
     */
    public static class Registration {

        /** the credential id (rawId) */
        public byte[] credentialId;

        /** the CBOR attestation object (format "none") with the authenticator data and the public key */
        public byte[] attestationObject;

        /** the client data JSON of type "webauthn.create", UTF-8 */
        public byte[] clientDataJSON;
    }

    /**
     * What {@code navigator.credentials.get} returns: a signed assertion of a credential.
     */
    public static class Assertion {

        /** the credential id (rawId) */
        public byte[] credentialId;

        /** the authenticator data: rp id hash, flags, signature counter */
        public byte[] authenticatorData;

        /** the client data JSON of type "webauthn.get", UTF-8 */
        public byte[] clientDataJSON;

        /** the DER encoded ECDSA/SHA-256 signature of authenticator data and client data hash */
        public byte[] signature;

        /** the user handle given at creation */
        public byte[] userHandle;
    }

    private static class Credential {

        private String rpId;

        private KeyPair keys;

        private byte[] userHandle;

        private int counter;
    }

    /**
     * Creates a new credential, as {@code navigator.credentials.create} does.
     * @param rpId the relying party id (the host name of the origin)
     * @param challenge the challenge bytes the server sent
     * @param origin the origin of the page, e.g. {@code http://localhost:8080}
     * @param userHandle the user handle (user.id), may be null
     * @return the new credential
     * @throws GeneralSecurityException if the JDK has no P-256 or SHA-256
     */
    public Registration create( String rpId, byte[] challenge, String origin, byte[] userHandle ) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "EC" );
        generator.initialize( new ECGenParameterSpec( "secp256r1" ) );
        Credential credential = new Credential();
        credential.rpId = rpId;
        credential.keys = generator.generateKeyPair();
        credential.userHandle = userHandle;
        byte[] credentialId = new byte[32];
        random.nextBytes( credentialId );
        credentials.put( Base64.getEncoder().encodeToString( credentialId ), credential );
        latestCredentials.put( rpId, credentialId );

        ECPublicKey key = (ECPublicKey)credential.keys.getPublic();
        Map<Object, Object> coseKey = new LinkedHashMap<>();
        coseKey.put( 1, 2 ); // kty: EC2
        coseKey.put( 3, -7 ); // alg: ES256
        coseKey.put( -1, 1 ); // crv: P-256
        coseKey.put( -2, unsigned32( key.getW().getAffineX() ) );
        coseKey.put( -3, unsigned32( key.getW().getAffineY() ) );
        byte[] cose = cbor( coseKey );

        ByteBuffer authData = ByteBuffer.allocate( 32 + 1 + 4 + 16 + 2 + credentialId.length + cose.length );
        authData.put( sha256( rpId.getBytes( StandardCharsets.UTF_8 ) ) );
        authData.put( (byte)( FLAG_USER_PRESENT | FLAG_USER_VERIFIED | FLAG_ATTESTED_DATA ) );
        authData.putInt( credential.counter );
        authData.put( new byte[16] ); // AAGUID: none
        authData.putShort( (short)credentialId.length );
        authData.put( credentialId );
        authData.put( cose );

        Map<Object, Object> attestation = new LinkedHashMap<>();
        attestation.put( "fmt", "none" );
        attestation.put( "attStmt", new LinkedHashMap<>() );
        attestation.put( "authData", authData.array() );

        Registration registration = new Registration();
        registration.credentialId = credentialId;
        registration.attestationObject = cbor( attestation );
        registration.clientDataJSON = clientData( "webauthn.create", challenge, origin );
        return registration;
    }

    /**
     * Signs an assertion with a credential of this authenticator, as {@code navigator.credentials.get} does.
     * @param rpId the relying party id; must be the one of the credential
     * @param challenge the challenge bytes the server sent
     * @param origin the origin of the page
     * @param credentialId the id of the credential to use
     * @return the assertion
     * @throws GeneralSecurityException if signing fails
     * @throws IllegalArgumentException if this authenticator holds no such credential for the rp id
     */
    public Assertion get( String rpId, byte[] challenge, String origin, byte[] credentialId ) throws GeneralSecurityException {
        Credential credential = credentials.get( Base64.getEncoder().encodeToString( credentialId ) );
        if( credential == null || !credential.rpId.equals( rpId ) ) {
            throw new IllegalArgumentException( "No credential for " + rpId );
        }
        ByteBuffer authData = ByteBuffer.allocate( 32 + 1 + 4 );
        authData.put( sha256( rpId.getBytes( StandardCharsets.UTF_8 ) ) );
        authData.put( (byte)( FLAG_USER_PRESENT | FLAG_USER_VERIFIED ) );
        synchronized( credential ) {
            authData.putInt( ++credential.counter );
        }
        Assertion assertion = new Assertion();
        assertion.credentialId = credentialId;
        assertion.authenticatorData = authData.array();
        assertion.clientDataJSON = clientData( "webauthn.get", challenge, origin );
        assertion.userHandle = credential.userHandle;

        Signature signer = Signature.getInstance( "SHA256withECDSA" );
        signer.initSign( credential.keys.getPrivate() );
        signer.update( assertion.authenticatorData );
        signer.update( sha256( assertion.clientDataJSON ) );
        assertion.signature = signer.sign();
        return assertion;
    }

    /**
     * Signs an assertion with the discoverable credential (passkey) of a relying party, as
     * {@code navigator.credentials.get} does without {@code allowCredentials}: every credential of this authenticator
     * is discoverable (it keeps the key and the user handle); with several for the rp id, the one created last.
     * @param rpId the relying party id
     * @param challenge the challenge bytes the server sent
     * @param origin the origin of the page
     * @return the assertion
     * @throws GeneralSecurityException if signing fails
     * @throws IllegalArgumentException if this authenticator holds no credential for the rp id
     */
    public Assertion get( String rpId, byte[] challenge, String origin ) throws GeneralSecurityException {
        byte[] credentialId = latestCredentials.get( rpId );
        if( credentialId == null ) {
            throw new IllegalArgumentException( "No credential for " + rpId );
        }
        return get( rpId, challenge, origin, credentialId );
    }

    private static byte[] clientData( String type, byte[] challenge, String origin ) {
        String json = "{\"type\":\"" + type + "\",\"challenge\":\""
            + Base64.getUrlEncoder().withoutPadding().encodeToString( challenge ) + "\",\"origin\":\""
            + origin.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\",\"crossOrigin\":false}";
        return json.getBytes( StandardCharsets.UTF_8 );
    }

    private static byte[] sha256( byte[] data ) throws GeneralSecurityException {
        return MessageDigest.getInstance( "SHA-256" ).digest( data );
    }

    private static byte[] unsigned32( BigInteger value ) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int length = Math.min( bytes.length, 32 );
        System.arraycopy( bytes, bytes.length - length, result, 32 - length, length );
        return result;
    }

    /**
     * Encodes the few CBOR types a WebAuthn authenticator writes: integers, byte strings, text strings, maps.
     */
    private static byte[] cbor( Object value ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cbor( value, out );
        return out.toByteArray();
    }

    private static void cbor( Object value, ByteArrayOutputStream out ) {
        if( value instanceof Integer ) {
            int number = (Integer)value;
            head( number >= 0 ? 0 : 1, number >= 0 ? number : -1L - number, out );
        } else if( value instanceof byte[] ) {
            byte[] bytes = (byte[])value;
            head( 2, bytes.length, out );
            out.writeBytes( bytes );
        } else if( value instanceof String ) {
            byte[] bytes = ( (String)value ).getBytes( StandardCharsets.UTF_8 );
            head( 3, bytes.length, out );
            out.writeBytes( bytes );
        } else if( value instanceof Map ) {
            Map<?, ?> map = (Map<?, ?>)value;
            head( 5, map.size(), out );
            for( Map.Entry<?, ?> entry : map.entrySet() ) {
                cbor( entry.getKey(), out );
                cbor( entry.getValue(), out );
            }
        } else {
            throw new IllegalArgumentException( "CBOR type not supported: " + value );
        }
    }

    private static void head( int major, long argument, ByteArrayOutputStream out ) {
        int type = major << 5;
        if( argument < 24 ) {
            out.write( type | (int)argument );
        } else if( argument < 0x100 ) {
            out.write( type | 24 );
            out.write( (int)argument );
        } else {
            out.write( type | 25 );
            out.write( (int)( argument >> 8 ) );
            out.write( (int)argument );
        }
    }
}
