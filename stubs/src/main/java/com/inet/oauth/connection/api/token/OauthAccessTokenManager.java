package com.inet.oauth.connection.api.token;

import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;

/**
 * Host stand-in: the OAuth connections of the optional host plugin "oauth.connection", configured in the start-up
 * file: {@code oauth.connection.providers} (ids, separated by commas), and for each id
 * {@code oauth.connection.<id>.authurl}, {@code .tokenurl}, {@code .clientid}, {@code .clientsecret};
 * {@code oauth.connection.redirecturl} is the URL the providers send the browser back to (default: the server
 * URL with {@code login/oauth}).
 */
public class OauthAccessTokenManager
{

    /**
     * Returns the ids of the configured providers.
     * @return the ids
     */
    public static Set<String> getConfiguredProviderIDs()
    {
        Set<String> ids = new LinkedHashSet<>();
        for( String id : value( "oauth.connection.providers" ).split( "[,;\\s]+" ) )
        {
            if( !id.isEmpty() )
            {
                ids.add( id );
            }
        }
        return ids;
    }

    /**
     * Returns the URL that starts a login at a provider.
     * @param providerId the provider
     * @param state the state the provider gives back
     * @param scope the scope to ask for
     * @return the URL
     */
    public static String getAuthenticationURL( String providerId, String state, String scope )
    {
        String url = value( "oauth.connection." + providerId + ".authurl" );
        return url + ( url.indexOf( '?' ) < 0 ? '?' : '&' ) + "response_type=code&client_id="
                        + EncodingFunctions.encodeUrlParameter( value( "oauth.connection." + providerId + ".clientid" ) ) + "&redirect_uri="
                        + EncodingFunctions.encodeUrlParameter( getRedirectUrl() ) + "&scope=" + EncodingFunctions.encodeUrlParameter( scope )
                        + "&state=" + EncodingFunctions.encodeUrlParameter( state );
    }

    /**
     * Returns the URL where a code is exchanged for a token.
     * @param providerId the provider
     * @return the URL
     */
    public static String getTokenURL( String providerId )
    {
        return value( "oauth.connection." + providerId + ".tokenurl" );
    }

    /**
     * Returns the form data that exchanges a code for a token.
     * @param providerId the provider
     * @param code the code
     * @return the data, {@code application/x-www-form-urlencoded}
     */
    public static String getTokenData( String providerId, String code )
    {
        return "grant_type=authorization_code&code=" + EncodingFunctions.encodeUrlParameter( code ) + "&client_id="
                        + EncodingFunctions.encodeUrlParameter( value( "oauth.connection." + providerId + ".clientid" ) ) + "&client_secret="
                        + EncodingFunctions.encodeUrlParameter( value( "oauth.connection." + providerId + ".clientsecret" ) ) + "&redirect_uri="
                        + EncodingFunctions.encodeUrlParameter( getRedirectUrl() );
    }

    /**
     * Returns the URL the providers send the browser back to.
     * @return the URL
     */
    public static String getRedirectUrl()
    {
        String url = value( "oauth.connection.redirecturl" );
        if( StringFunctions.isEmpty( url ) )
        {
            String server = ConfigKey.SERVER_URL.getCurrent();
            url = server + ( server.endsWith( "/" ) ? "" : "/" ) + "login/oauth";
        }
        return url;
    }

    /**
     * Returns a value of the configuration.
     * @param key the key
     * @return the value, empty if not set
     */
    private static String value( String key )
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String value = config.get( key );
        return value == null ? "" : value.trim();
    }
}
