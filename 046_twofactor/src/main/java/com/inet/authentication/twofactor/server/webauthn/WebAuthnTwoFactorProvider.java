/*
 * Provides WebAuthn security keys as a second factor, using webauthn4j. showCurrentSettings
 * renders an HTML template for registering an authenticator, filled in with the user id, display
 * name and a new challenge. The stored setting data is a JSON object with the Base64 fields rawId,
 * attestationObject and clientDataJSON plus a transports list. At login, getCredentials must run
 * first in the same HTTP session: it stores a new challenge in a session attribute, which
 * validateTwoFactorCode later reads to check the signed assertion. All parsing and verification
 * use one WebAuthnManager that is created lazily and shared statically.
 */
package com.inet.authentication.twofactor.server.webauthn;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.client.handler.WebAuthnGetCredentialsResponse;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.remote.gui.angular.ReplaceOutputStream;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserAccount;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.server.ServerProperty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A web authn based two factor provider.
 *
 */
public class WebAuthnTwoFactorProvider implements TwoFactorProvider
{

    /**
     * Session attribute name under which getCredentials stores the login challenge and from which
     * validateTwoFactorCode reads it.
     */
    private static final String WEBAUTHN_CHALLENGE = "webauthn.challenge";

    private static WebAuthnManager webAuthnManager;

    /**
     * Create a new instance.
     */
    public WebAuthnTwoFactorProvider()
    {
        // Builds the shared manager on a common-pool thread, so a later getManager call usually
        // finds it already created.
        ForkJoinPool.commonPool().execute( () -> getManager() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "webauthn";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.webauthn.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean available( @Nonnull UserAccount user )
    {
        // With no current request there is no server address to check, so the provider is offered
        // only while a request is being handled.
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request != null )
        {
            try
            {
                URL server = new URL( ProxyHttpServletRequest.getHttpServerPort( request ).toString() );
                String protocol = server.getProtocol();
                String host = server.getHost();
                if( "https".equals( protocol ) )
                {
                    for( int i = 0; i < host.length(); i++ )
                    {
                        if( Character.isAlphabetic( host.charAt( i ) ) )
                        {
                            return true;
                        }
                    }
                    return false;
                }
                return "localhost".equals( host );
            }
            catch( MalformedURLException e )
            {
                ErrorCode.throwAny( e );
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String createData( GUID account )
    {
        // The provider creates no secret of its own, so the initial setting data is an empty
        // string.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String showCurrentSettings( @Nonnull UserAccount user, String data, boolean editAllowed )
    {
        // prepare properties
        try
        {
            Map<String, String> propertiesMap = new HashMap<>();
            propertiesMap.put( "userID", user.getID().toString() );
            propertiesMap.put( "displayName", user.getDisplayName() );
            // The registration challenge is a newly generated GUID for each rendering and is not
            // stored in the session by this method.
            propertiesMap.put( "challenge", GUID.generateNew().toString() );
            propertiesMap.put( "app", ApplicationDescription.get().getApplicationName() );
            propertiesMap.put( "instructions", TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.webauthn.instructions" ) );

            // create key card
            try (InputStream template = getClass().getResourceAsStream( "showCurrentSettings.html" ))
            {
                // The template, loaded relative to this class's package, is copied through
                // ReplaceOutputStream with the properties map. The stream is closed before the
                // in-memory result is read as UTF-8.
                ByteArrayOutputStream outMemory = new ByteArrayOutputStream();
                ReplaceOutputStream out = new ReplaceOutputStream( outMemory, propertiesMap );
                IOFunctions.copyData( template, out );
                out.close();
                return outMemory.toString( StandardCharsets.UTF_8 );
            }
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * Gets the web auth manager.
     *
     * @return the manager
     */
    private static @Nonnull WebAuthnManager getManager()
    {
        // Reads the static field once into a local variable, then creates and caches a non-strict
        // manager if it is still unset, so callers always get a non-null manager.
        WebAuthnManager manager = webAuthnManager;
        if( manager == null )
        {
            webAuthnManager = manager = WebAuthnManager.createNonStrictWebAuthnManager();
        }
        return manager;
    }

    /**
     * The CredentialRecordImpl will be created only on login time.
     *
     * @param propertiesMap - map object
     * @return the CredentialRecord from the String object.
     */
    private static CredentialRecordImpl toCredentialRecord( @Nonnull HashMap<String, Object> propertiesMap )
    {
        // Rebuilds the credential record by parsing the stored attestation object and client data
        // again on every call. If the transports entry is missing, the HashSet constructor throws
        // a NullPointerException, which validateTwoFactorCode turns into a false result.
        byte[] attestationObject = decodeField( propertiesMap, "attestationObject" );
        byte[] clientDataJSON = decodeField( propertiesMap, "clientDataJSON" );
        @SuppressWarnings( "unchecked" )
        HashSet<String> transports = new HashSet<>( (Collection<String>)propertiesMap.get( "transports" ) );
        RegistrationRequest request = new RegistrationRequest( attestationObject, clientDataJSON, null, transports );
        WebAuthnManager manager = getManager();
        RegistrationData regData = manager.parse( request );
        return new CredentialRecordImpl( regData.getAttestationObject(), regData.getCollectedClientData(),
                                         regData.getClientExtensions(), regData.getTransports() );
    }

    /**
     * validate the user verification.
     *
     * @param token - user entry
     * @param data - user account data
     * @return true, if successful
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public boolean validateTwoFactorCode( String token, String data )
    {
        try
        {
            @Nonnull
            HashMap<String, Object> propertiesMap = (HashMap<String, Object>)new Json().fromJson( data, HashMap.class );
            // Only the credential id stored at registration is allowed to answer this assertion.
            List<byte[]> allowCredentials = Collections.singletonList( decodeField( propertiesMap, "rawId" ) );
            CredentialRecordImpl credentialRecord = toCredentialRecord( propertiesMap );

            // The token is the client's assertion as JSON. Its rawId, userHandle,
            // authenticatorData, clientDataJSON and signature fields are decoded from Base64, and
            // a missing field becomes null.
            propertiesMap = (HashMap<String, Object>)new Json().fromJson( token, HashMap.class );
            byte[] credentialId = decodeField( propertiesMap, "rawId" );
            byte[] userHandle = decodeField( propertiesMap, "userHandle" );
            byte[] authenticatorData = decodeField( propertiesMap, "authenticatorData" );
            byte[] clientDataJSON = decodeField( propertiesMap, "clientDataJSON" );
            byte[] signature = decodeField( propertiesMap, "signature" );
            AuthenticationRequest authenticationRequest = new AuthenticationRequest( credentialId, userHandle, authenticatorData,
                                                                                     clientDataJSON, null, signature );

            WebAuthnManager webAuthnManager = getManager();
            AuthenticationData authenticationData = webAuthnManager.parse( authenticationRequest );

            // The expected origin and the relying party id both come from the server address of
            // the current request, so a credential registered under a different host fails
            // verification.
            Origin origin = new Origin( ProxyHttpServletRequest.getHttpServerPort( SessionStore.getHttpServletRequest() ).toString() );
            String rpId = origin.getHost();

            // The challenge is read from the session only when the verifier asks for it. If
            // getCredentials was not called in this session, the attribute is null, and the
            // resulting exception makes the method return false.
            Challenge challenge = ( ) -> ( (String)SessionStore.getHttpSession().getAttribute( WEBAUTHN_CHALLENGE ) ).getBytes();

            ServerProperty serverProperty = new ServerProperty( origin, rpId, challenge, null );

            // User verification is not required but user presence is, according to the last two
            // arguments.
            AuthenticationParameters authenticationParameters = //
                    new AuthenticationParameters( serverProperty, credentialRecord, allowCredentials, false, true );
            webAuthnManager.verify( authenticationData, authenticationParameters );
            return true;
        }
        catch( Throwable e )
        {
            // Any failure, from JSON parsing to signature verification, is logged and reported as
            // an invalid code instead of being passed on to the caller.
            LoginProcessor.LOGGER.error( e );
            return false;
        }
    }

    /**
     * Decode a Base64 encoded field.
     *
     * @param propertiesMap - the map object
     * @param field - the encoded field
     * @return the byte array data from the object tree.
     */
    private static byte[] decodeField( @Nonnull HashMap<String, Object> propertiesMap, @Nonnull String field )
    {
        // A missing field gives null, and a value that is not standard Base64 makes the decoder
        // throw IllegalArgumentException.
        String part = (String)propertiesMap.get( field );
        return part != null ? Base64.getDecoder().decode( part ) : null;
    }

    /**
     * Call back from the client.
     *
     * @param data - the stored data of the two-factor setting
     * @param request - http request
     * @return the credential id and a new challenge
     */
    @SuppressWarnings( "unchecked" )
    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save" )
    public static WebAuthnGetCredentialsResponse getCredentials( @Nonnull String data, @Nonnull HttpServletRequest request )
    {
        Map<String, Object> propertiesMap = (HashMap<String, Object>)new Json().fromJson( data, HashMap.class );
        // The credential id is returned to the client as stored, without being checked here.
        String credentialId = (String)propertiesMap.get( "rawId" );

        HttpSession session = request.getSession();
        // Each call replaces the previous challenge in the session, so only an assertion made for
        // the most recently issued challenge can pass validation.
        String challenge = GUID.generateNew().toString();
        session.setAttribute( WEBAUTHN_CHALLENGE, challenge );

        return new WebAuthnGetCredentialsResponse( credentialId, challenge );
    }

    @Override
    public boolean supportsMultipleSettings()
    {
        return true; // the Web authn based TwoFactorProvider supports multiple settings
    }
}
