package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.lib.util.EncodingFunctions;

import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Sign in with Apple. Apple has no fixed client secret: it is a JWT signed with the private key (.p8 file) of the
 * Apple developer account, built from the settings "apple.team.id", "apple.key.id" and "apple.privatekey.file".
 */
public class AppleServerDescription implements OAuthServerDescription
{

    private static final String APPLE = "https://appleid.apple.com";

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "apple";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config )
    {
        return APPLE + "/auth/authorize";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config, String redirectUri, String state )
    {
        // Apple sends the code, and the user's name on the first login, as form post when name or email are asked for
        return OAuthServerDescription.super.getAuthenticationURL( config, redirectUri, state ) + "&response_mode=form_post";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenURL( @Nonnull AuthenticationDescription config )
    {
        return APPLE + "/auth/token";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getScope( @Nonnull AuthenticationDescription config )
    {
        return "name email";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTokenData( @Nonnull AuthenticationDescription config, String redirectUri, String code )
    {
        Map<String, String> settings = config.getSettings();
        String clientId = settings.get( CLIENT_ID );
        String privateKey = new String( FileUploadConfigProperty.decodeUploadDataAsBytes( settings.get( "apple.privatekey.file" ) ), StandardCharsets.UTF_8 );
        String clientSecret = buildClientSecretJwt( privateKey, clientId, settings.get( "apple.team.id" ), settings.get( "apple.key.id" ) );
        return "grant_type=authorization_code" //
            + "&code=" + EncodingFunctions.encodeUrlParameter( code ) //
            + "&redirect_uri=" + EncodingFunctions.encodeUrlParameter( redirectUri ) //
            + "&client_id=" + EncodingFunctions.encodeUrlParameter( clientId ) //
            + "&client_secret=" + EncodingFunctions.encodeUrlParameter( clientSecret );
    }

    /**
     * Builds the client secret for the token request: a JWT signed with ES256 by the private key of the Apple developer
     * account.
     *
     * @param privateKeyPem the content of the .p8 file (PKCS#8, PEM)
     * @param clientId the services ID (client_id)
     * @param teamId the team ID of the developer account
     * @param keyId the ID of the private key
     * @return the signed JWT
     * @throws IllegalArgumentException if the key can't be read
     */
    @Nonnull
    public static String buildClientSecretJwt( String privateKeyPem, String clientId, String teamId, String keyId )
    {
        PrivateKey key;
        try
        {
            String base64 = privateKeyPem.replaceAll( "-----(BEGIN|END) [A-Z ]*-----", "" ).replaceAll( "\\s", "" );
            key = KeyFactory.getInstance( "EC" ).generatePrivate( new PKCS8EncodedKeySpec( Base64.getDecoder().decode( base64 ) ) );
        }
        catch( GeneralSecurityException | IllegalArgumentException e )
        {
            throw new IllegalArgumentException( "The private key is not a valid EC key in PKCS#8 format (.p8): " + e.getMessage(), e );
        }
        long now = System.currentTimeMillis();
        return Jwts.builder() //
                   .header().keyId( keyId ).and() //
                   .issuer( teamId ) //
                   .subject( clientId ) //
                   .audience().single( APPLE ) //
                   .issuedAt( new Date( now ) ) //
                   .expiration( new Date( now + 5 * 60 * 1000 ) ) //
                   .signWith( key, Jwts.SIG.ES256 ) //
                   .compact();
    }
}
