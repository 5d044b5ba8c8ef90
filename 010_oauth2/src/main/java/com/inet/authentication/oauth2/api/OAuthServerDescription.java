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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface must be implemented by server plugins that want to provide additional OAuth servers.
 *
 */
@PublicApi
public interface OAuthServerDescription
{

    String CLIENT_ID = "client_id";

    String CLIENT_SECRET = "client_secret";

    String USE_OAUTH_CONNECTION = "use_oauth_conn";

    /**
     * Evaluated once when the interface is initialized. A plugin loaded later does not change it.
     */
    static boolean OAUTH_CONNECTION = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    /**
     * Cache of the registered descriptions by their name.
     */
    abstract class DescriptionCache
    {
        /**
         * Interface fields are implicitly final, so the mutable cache lives in this nested class.
         * It is filled once by get() and never rebuilt, so descriptions registered after the first
         * lookup are not found.
         */
        private static Map<String, OAuthServerDescription> descriptions;
    }

    /**
     * Find the description for a name.
     *
     * @param name the name of the oauth configuration
     * @return the description or null if the name is unknown
     */
    static OAuthServerDescription get( @Nonnull String name )
    {
        // The map is built on the first lookup from all descriptions registered at that moment.
        if( DescriptionCache.descriptions == null )
        {
            // cache all configurations
            DescriptionCache.descriptions =
                ServerPluginManager.getInstance().get( OAuthServerDescription.class ).stream().collect( Collectors.toMap( c -> c.name(), c -> c ) );
        }
        return DescriptionCache.descriptions.get( name );
    }

    /**
     * The name of the oauth description. This name is only used by this plugin and can be any chosen String. It is used as prefix for {@link #applySettings(Map, Configuration, List)} and to build the URL for the callback.
     *
     * @return the name
     */
    @Nonnull
    String name();

    /**
     * Provides additional color information to the GUI. Shall be a custom color like "#123456" or defined html color name.
     * @param clientProperties the settings
     * @return null for default color
     */
    @Nullable
    default String getColor( @Nullable Map<String, String> clientProperties )
    {
        return null;
    }

    /**
     * Provides additional icon URL information to the GUI.
     * @param clientProperties the settings
     * @return null for default image.
     */
    @Nullable
    default String getIconURL( @Nullable Map<String, String> clientProperties )
    {
        try
        {
            // getResource returns null when no "<name>.png" sits next to OAuthLoginProcessor. The
            // resulting NullPointerException is caught and yields null, the default image.
            return OAuthLoginProcessor.class.getResource( name() + ".png" ).toString();
        }
        catch( Exception e )
        {
            // ignore errors, using the default image instead
            return null;
        }
    }

    /**
     * Retrieve the scope options that are send to the server.
     *
     * @param configuration contains all settings for the access
     * @return the scope, separated with spaces
     * @see #getAuthenticationURL(AuthenticationDescription)
     */
    @Nonnull
    default String getScope( @Nonnull AuthenticationDescription configuration )
    {
        // Space-separated, and sent as a single scope parameter.
        return "openid email profile";
    }

    /**
     * Provide the base URL for the user authentication
     *
     * @param configuration contains all settings for the access
     * @return a String for a URL
     * @see #getAuthenticationURL(AuthenticationDescription, String, String)
     */
    @Nonnull
    String getAuthenticationURL( @Nonnull AuthenticationDescription configuration );

    /**
     * Provide the full URL for the user to authenticate (enter credentials)
     *
     * @param configuration contains all settings for the access
     * @param redirectUri the redirection URI used in the initial request
     * @param state an opaque value used by the client to maintain state between the request and callback.
     * @return a String for a URL
     * @see #getAuthenticationURL(AuthenticationDescription)
     */
    @Nonnull
    default String getAuthenticationURL( @Nonnull AuthenticationDescription configuration, String redirectUri, String state )
    {
        // A missing client ID becomes empty so the URL still builds. Each parameter is URL-encoded
        // separately, so the spaces in the scope stay inside one parameter.
        String client_id = configuration.getSettings().get( OAuthServerDescription.CLIENT_ID );
        if( client_id == null )
        {
            client_id = "";
        }
        return getAuthenticationURL( configuration ) + "?response_type=code&client_id=" + EncodingFunctions.encodeUrlParameter( client_id )
            + "&redirect_uri=" + EncodingFunctions.encodeUrlParameter( redirectUri ) + "&scope="
            + EncodingFunctions.encodeUrlParameter( getScope( configuration ) ) + "&state=" + EncodingFunctions.encodeUrlParameter( state );
    }

    /**
     * Retrieve the base URL from where to retrieve the tokens
     *
     * @param configuration contains all settings for the access
     * @return a String for a URL
     * @see #getTokenData(AuthenticationDescription, String, String)
     */
    String getTokenURL( @Nonnull AuthenticationDescription configuration );

    /**
     * Get the data that should be posted to the token URL.
     *
     * @param configuration contains all settings for the access
     * @param redirectUri the redirection URI used in the initial request
     * @param code the authorization code received from the authorization server
     * @return a String for the POST data to the token URL
     * @see #getTokenURL(AuthenticationDescription)
     */
    @Nonnull
    default String getTokenData( @Nonnull AuthenticationDescription configuration, String redirectUri, String code )
    {
        // client_id is always sent, even when null. client_secret is sent only when non-empty, so
        // a client without a secret posts no secret parameter. redirect_uri must be identical to
        // the one used in the authentication URL, as OAuth 2.0 requires.
        String client_id = configuration.getSettings().get( CLIENT_ID );
        String client_secret = configuration.getSettings().get( CLIENT_SECRET );
        StringBuilder postData = new StringBuilder();
        postData.append( "grant_type=authorization_code" );
        postData.append( "&code=" ).append( EncodingFunctions.encodeUrlParameter( code ) );
        postData.append( "&redirect_uri=" ).append( EncodingFunctions.encodeUrlParameter( redirectUri ) );
        postData.append( "&client_id=" ).append( EncodingFunctions.encodeUrlParameter( client_id ) );
        if( !StringFunctions.isEmpty( client_secret ) )
        {
            postData.append( "&client_secret=" ).append( EncodingFunctions.encodeUrlParameter( client_secret ) );
        }
        return postData.toString();
    }

    /**
     * Retrieve the connection that can contain more user data when authentication accessToken is valid.
     *
     * @param configuration contains all settings for the access
     * @param accessToken the access token of the user
     * @return a URL connection with read open or null if no user data is available from server
     * @throws IOException if the connection can not be created
     * @see #getAvatar(String)
     */
    default URLConnection getDataConnection( @Nonnull AuthenticationDescription configuration, String accessToken ) throws IOException
    {
        // null tells callers that no user data endpoint exists.
        return null;
    }

    /**
     * Download the avatar image from the server for this user.
     *
     * @param accessToken the access token of the user
     * @return the stream with the image or null if not available
     */
    @Nullable
    default InputStream getAvatar( @Nonnull String accessToken )
    {
        return null;
    }

    /**
     * Update the list of the user groups with server provided group memberships.
     *
     * @param accessToken the access token of the user
     * @param groups the current list from authentication process
     * @return the new list or the current list when no modification is needed
     */
    @Nullable
    default Set<String> updateRoles( @Nonnull String accessToken, @Nonnull Set<String> groups )
    {
        // Default keeps the groups unchanged.
        return groups;
    }

    /**
     * Define if the given certificates will always trusted.
     *
     * @param configuration contains all settings for the access
     * @return true if all certificates should trusted
     */
    default boolean isTrustAllCerificates( @Nonnull AuthenticationDescription configuration )
    {
        // Default keeps normal certificate validation.
        return false;
    }

    /**
     * Return a login name build with the give elements
     *
     * @param email the email of the account
     * @param givenName the given name
     * @param familyName the family name
     * @param alternativeLoginID the alternative login ID if available
     * @return the login name, can be null
     */
    @Nullable
    default String getLoginDisplayName( @Nullable String email, @Nullable String givenName, @Nullable String familyName,
            @Nullable String alternativeLoginID )
    {
        // Example: given "G", family "F", email "E" gives "G F <E>". Email alone gives "E" with no
        // brackets. Family alone gives "F". All empty gives null. The default ignores
        // alternativeLoginID.
        StringBuilder name = new StringBuilder();

        boolean email_empty = StringFunctions.isEmpty( email );
        boolean given_empty = StringFunctions.isEmpty( givenName );
        boolean family_empty = StringFunctions.isEmpty( familyName );
        if( !given_empty )
        {
            name.append( givenName );
        }
        if( !given_empty && !family_empty )
        {
            name.append( ' ' );
        }
        if( !family_empty )
        {
            name.append( familyName );
        }
        if( !email_empty )
        {
            if( name.length() <= 0 )
            {
                return email;
            }
            name.append( " <" );
            name.append( email );
            name.append( ">" );
        }

        if( name.length() > 0 )
        {
            // use names if available (not only email)
            return name.toString();
        }
        return null;
    }

    /**
     * @return the id of the provider or null when this provider do not use the oauth.connection token.
     */
    @Nullable
    default String getOauthConnectionProvider()
    {
        return null;
    }

    /**
     * @return true when the oauth.connection is available and the provider of this description is configured there
     */
    default boolean hasOauthConnectionSettings()
    {
        // Checked first, so OauthAccessTokenManager from the optional oauth.connection plugin is
        // called only when that plugin is loaded.
        if( !OAUTH_CONNECTION )
        {
            return false;
        }
        String provider = getOauthConnectionProvider();
        if( provider == null )
        {
            return false;
        }
        return OauthAccessTokenManager.getConfiguredProviderIDs().contains( provider );
    }

    /**
     * Converts the given properties that are send to the client.
     *
     * @param clientProperties the properties submitted by the GUI with fix keys
     */
    default void transformGuiProperties( @Nonnull Map<String, Object> clientProperties )
    {
        // nothing to do here
    }

    /**
     * Converts the given properties they will be saved in the configuration.
     *
     * @param clientProperties the properties submitted by the GUI with fix keys
     * @param configuration the current configuration for key availability check
     * @param others other OAuth configurations
     * @return the properties that must be stored in the configuration for this description.
     */
    default @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration configuration, @Nonnull List<Map<String, String>> others )
    {
        // Default stores only keys prefixed with "<name>."; configuration and others are not
        // consulted.
        return applySettings( name(), clientProperties );
    }

    /**
     * Creates a map of the passed clientProperties, containing all clientProperties that start with the passed loginType
     *
     * @param loginType the login type, as with {@link #name()}
     * @param clientProperties a map containing all clientProperties
     * @return every clientProperty whose key starts with the loginType followed by a dot, with its unchanged key and value.
     */
    static Map<String, String> applySettings( @Nonnull String loginType, @Nonnull Map<String, String> clientProperties )
    {
        Map<String, String> clientPropertiesReduced = new HashMap<>();
        // Example: loginType "xy" keeps "xy.tenant" with its key unchanged, but drops "xytenant"
        // and "client_id".
        String prefix = loginType + ".";
        for( Map.Entry<String, String> e : clientProperties.entrySet() )
        {
            String key = e.getKey();
            if( key.startsWith( prefix ) )
            {
                clientPropertiesReduced.put( key, e.getValue() );
            }
        }
        return clientPropertiesReduced;

    }

}
