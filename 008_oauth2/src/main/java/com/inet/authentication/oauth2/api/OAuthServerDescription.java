package com.inet.authentication.oauth2.api;

import com.inet.annotations.PublicApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.internal.OAuthLoginProcessor;
import com.inet.config.Configuration;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Describes the OAuth-Server provider.
 */
@PublicApi
public interface OAuthServerDescription
{
    /**
     * Authentication setting key for the OAuth clientID
     */
    String CLIENT_ID = "client_id";

    /**
     * Authentication setting key for the OAuth client-secret
     */
    String CLIENT_SECRET = "client_secret";

    /**
     * Use the oauth connection to get a the access token
     */
    String USE_OAUTH_CONNECTION = "use_oauth_conn";

    /**
     * Evaluated once, when the interface is initialized. A later change in the loaded plugins is
     * not seen.
     */
    final static boolean OAUTH_CONNECTION = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    /**
     * Cache for the registered oauth descriptions by name.
     */
    static abstract class Cache {
        /**
         * Null until the first get call. After that it stays fixed for the life of the class.
         */
        private static Map<String, OAuthServerDescription> descriptions = null;
    }

    /**
     * Get the OAuth server provider by name
     *
     * @param name OAuth server name
     * @return the description or null
     */
    static OAuthServerDescription get( @Nonnull String name )
    {
        // Built lazily from all registered descriptions, keyed by name(). Duplicate names make
        // toMap throw IllegalStateException.
        if (OAuthServerDescription.Cache.descriptions == null) {
            OAuthServerDescription.Cache.descriptions = ServerPluginManager.getInstance().get( OAuthServerDescription.class ).stream().collect(
                            Collectors.toMap( OAuthServerDescription::name, Function.identity() ) );
        }
        // Returns null for a name that no registered description reports.
        return OAuthServerDescription.Cache.descriptions.get( name );
    }

    /**
     * Returns the default color for the button inside the login dialog.
     * It is a CSS4 color value like #FFFFFF
     *
     * @param clientSettings gui settings
     * @return the css color as #RRGGBB
     */
    default @Nullable String getColor( @Nullable Map<String, String> clientSettings )
    {
        return null;
    }

    /**
     * Returns the unique name of this OAuth server.
     *
     * @return the name of the OAuth server
     */
    @Nonnull
    public String name();

    /**
     * Returns the icon to display.
     *
     * @param clientSettings gui settings
     * @return complete URL to the icon file.
     */
    default @Nullable String getIconURL( @Nullable Map<String, String> clientSettings )
    {
        try
        {
            // The resource is resolved next to OAuthLoginProcessor as "<name>.png". If it is missing,
            // getResource returns null, and the resulting NullPointerException is caught below and
            // turned into null.
            return OAuthLoginProcessor.class.getResource( name() + ".png" ).toString();
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * Gets the scopes for the access token. Default scope is openid, email and profile.
     *
     * @param description description of the OAuth
     * @return the scope
     */
    default @Nonnull String getScope( @Nonnull AuthenticationDescription description )
    {
        return "openid email profile";
    }

    /**
     * Gets the authentication url to request the code. Add only the host name and path name.
     *
     * @param description description of the OAuth
     * @return the URL to request the code
     */
    public @Nonnull String getAuthenticationURL( @Nonnull AuthenticationDescription description );

    /**
     * Gets the complete authentication url with all parameters to request the code.
     *
     * @param description description of the OAuth
     * @param redirectURL  the redirect url
     * @param nonce        the state value
     * @return the url to request the code
     */
    default @Nonnull String getAuthenticationURL( @Nonnull AuthenticationDescription description, String redirectURL, String nonce )
    {
        String clientID = description.getSettings().get( CLIENT_ID );
        if( clientID == null )
        {
            // A missing client ID still yields the parameter, as "client_id=" with an empty value.
            clientID = "";
        }

        // The base URL comes from the one-argument overload and must not carry its own query,
        // since "?" is appended here. All parameter values are URL-encoded.
        return getAuthenticationURL( description ) + //
               "?response_type=code" + //
               "&client_id=" + EncodingFunctions.encodeUrlParameter( clientID ) + //
               "&redirect_uri=" + EncodingFunctions.encodeUrlParameter( redirectURL ) + //
               "&scope=" + EncodingFunctions.encodeUrlParameter( getScope( description ) ) + //
               "&state=" + EncodingFunctions.encodeUrlParameter( nonce );
    }

    /**
     * Gets the url to request the access token
     *
     * @param description description of the OAuth
     * @return the url to get the access token
     */
    public String getTokenURL( @Nonnull AuthenticationDescription description );

    /**
     * Gets the data for the url to request the access token
     *
     * @param description description of the OAuth
     * @param redirectURL  the redirect url
     * @param code         the oauth code
     * @return the data for the URL connection
     */
    default @Nonnull String getTokenData( @Nonnull AuthenticationDescription description, String redirectURL, String code )
    {
        String clientID = description.getSettings().get( CLIENT_ID );
        String clientSecret = description.getSettings().get( CLIENT_SECRET );

        StringBuilder data = new StringBuilder();
        data.append( "grant_type=authorization_code" );
        data.append( "&code=" ).append( EncodingFunctions.encodeUrlParameter( code ) );
        data.append( "&redirect_uri=" ).append( EncodingFunctions.encodeUrlParameter( redirectURL ) );
        data.append( "&client_id=" ).append( EncodingFunctions.encodeUrlParameter( clientID ) );
        // The client secret is sent only when non-empty. Without one, the request carries just the
        // client ID.
        if( !StringFunctions.isEmpty( clientSecret ) )
        {
            data.append( "&client_secret=" ).append( EncodingFunctions.encodeUrlParameter( clientSecret ) );
        }
        return data.toString();
    }

    /**
     * Gets the URL connection to request the data call the UserInfo endpoint
     *
     * @param description description of the OAuth
     * @param tokenString          the loaded access token
     * @return the data to request the token or null if no data request is necessary
     * @throws IOException if the connection fail
     */
    default URLConnection getDataConnection( @Nonnull AuthenticationDescription description, String tokenString ) throws IOException
    {
        return null;
    }

    /**
     * The avatar for the use, the data length could be unknown (-1).
     *
     * @param accessToken the access token
     * @return the image or null
     */
    default @Nullable InputStream getAvatar( @Nonnull String accessToken )
    {
        return null;
    }

    /**
     * Add the roles for the user. If null is return, the roles are not changed.
     *
     * @param accessToken the access token
     * @param roleNames the names of all required roles in lowercase. Add the prefix @ or groups.getPrefix() to each group.
     * @return the new roles
     */
    default @Nullable Set<String> updateRoles( @Nonnull String accessToken, @Nonnull Set<String> roleNames )
    {
        // The default returns the required roles unchanged. Returning null instead would leave the
        // user's roles untouched.
        return roleNames;
    }

    /**
     * Trust all certificates, used only in debug or special cases.
     *
     * @param description description of the OAuth
     * @return true if all certificates should be trusted
     */
    default boolean isTrustAllCerificates( @Nonnull AuthenticationDescription description )
    {
        return false;
    }

    /**
     * Gets the login display name for the user. Use this method to create an other name as <givenName> <familyName> <<email>>
     *
     * @param email the email address
     * @param givenName the given name
     * @param familyName the family name
     * @param alternativeLoginID an alternative login ID
     * @return the display name in the form: <givenName> <familyName> <<email>>
     */
    default @Nullable String getLoginDisplayName( @Nullable String email, @Nullable String givenName, @Nullable String familyName,
                                                 @Nullable String alternativeLoginID )
    {
        StringBuilder loginName = new StringBuilder();
        final boolean hasEmail = !StringFunctions.isEmpty( email );
        final boolean hasGivenName = !StringFunctions.isEmpty( givenName );
        final boolean hasFamilyName = !StringFunctions.isEmpty( familyName );
        if( hasGivenName )
        {
            loginName.append( givenName );
        }
        // The space is added only between two present parts, so a single name gets no stray blank.
        if( hasGivenName && hasFamilyName )
        {
            loginName.append( ' ' );
        }
        if( hasFamilyName )
        {
            loginName.append( familyName );
        }
        if( hasEmail )
        {
            if( loginName.length() > 0 )
            {
                loginName.append( " <" ).append( email ).append( ">" );
            }
            else
            {
                // With no given or family name, the bare email is returned without angle brackets.
                return email;
            }
        }
        if( loginName.length() > 0 )
        {
            return loginName.toString();
        }
        return null;
    }

    /**
     * Get the provider ID that is used to get the OAuth access token.
     *
     * @return the active provider or null
     */
    default @Nullable String getOauthConnectionProvider()
    {
        return null;
    }

    /**
     * Return true of the OAuth provider is configured and ready to be used via the oauth plugin.
     *
     * @return true if to go
     */
    default boolean hasOauthConnectionSettings()
    {
        // The OauthAccessTokenManager class belongs to the optional oauth.connection plugin. This
        // check ensures it is reached only when that plugin is loaded.
        if( OAUTH_CONNECTION )
        {
            String providerID = getOauthConnectionProvider();
            // A provider that names no connection provider is never treated as configured.
            if( providerID == null )
            {
                return false;
            }

            Set<String> providers = OauthAccessTokenManager.getConfiguredProviderIDs();
            // True only when the named provider is among those currently configured in the
            // connection plugin.
            return providers.contains( providerID );
        }
        return false;
    }

    /**
     * Transform the provided client settings; it is used to strip settings that are not required.
     *
     * @param properties a map of settings
     */
    default void transformGuiProperties( @Nonnull Map<String, Object> properties )
    {
    }

    /**
     * Apply the provided settings to the given configuration. Create new entries provided from the problem settings.
     * These entries are stored in the configuration according to the standard.
     *
     * @param clientInput settings from the client gui
     * @param configuration        existing data in the configuration
     * @param inputInConfig   the login rules from the configuration
     * @return the settings to be stored in the configuration
     */
    default @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientInput, @Nonnull Configuration configuration,
                                                        @Nonnull List<Map<String, String>> inputInConfig )
    {
        // By default only client keys prefixed with "<name()>." are stored.
        return applySettings( name(), clientInput );
    }

    /**
     * Collects all client settings whose key starts with the provider name followed by a dot.
     *
     * @param providerName the name of the OAuth server
     * @param clientInput settings from the client gui
     * @return the matching settings
     */
    static Map<String, String> applySettings( @Nonnull String providerName, @Nonnull Map<String, String> clientInput )
    {
        Map<String, String> result = new HashMap<>();
        // The trailing dot keeps prefixes exact. For provider "srv", "srv.tenant" matches, but
        // "srvx.tenant" and "srv" itself do not.
        String prefix = providerName + ".";
        for( Map.Entry<String, String> e : clientInput.entrySet() )
        {
            String key = e.getKey();
            if( key.startsWith( prefix ) )
            {
                // Keys keep their full prefixed form. An empty or non-matching input yields an
                // empty map, never null.
                result.put( key, e.getValue() );
            }
        }
        return result;
    }
}
