/*
 * Plugs OAuth2 login into the server's authentication framework. Each configured description is
 * bound by its logintype to a registered OAuthServerDescription, and the sign-in work goes to an
 * OAuthLoginProcessor built from both. createLoginProcessor serves two kinds of request: a Bearer
 * header, whose token is resolved once and then reused through a static cache shared by all
 * provider instances, and the browser callback under /login/<name>, which resumes a pending login.
 * applySettings and transformGuiProperties convert settings between the GUI and the stored
 * configuration, and hand the provider-specific keys to the server description.
 */
package com.inet.authentication.oauth2;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.OAuthLoginProcessor;
import com.inet.authentication.oauth2.structure.OAuthStructureProvider;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.Configuration;
import com.inet.http.servlet.ClientLocale;
import com.inet.shared.servlet.FakeHttpSession;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides OAuth2 authentication with different server descriptions.
 * Settings:
 * <ul>
 * <li>logintype - the type of {@link OAuthServerDescription}
 * <li>client_id - user client ID
 * <li>client_secret - secret for client ID
 * <li>use_oauth_conn - true if the connection credentials should be used (OauthConnection plugin is available)
 * <li>other settings depends on server description.
 * </ul>
 */
public class OAuthAuthenticationProvider implements AuthenticationProvider
{

    /**
     * Keyed by the bare access token alone, not by description. Only processors that resolved a
     * login ID are stored, so a later request with the same token skips processAccessToken.
     */
    private final static MemoryStoreMap<String, OAuthLoginProcessor> sessionCache = new MemoryStoreMap<>( 5 * 60, false );

    @Nonnull
    @Override
    public String name()
    {
        return "oauth";
    }

    @Override
    public int getPriority()
    {
        return 460;
    }

    @Override
    public boolean isMultipleDescriptionSupported()
    {
        return true;
    }

    @Nonnull
    public OAuthLoginProcessor createSession( @Nonnull AuthenticationDescription description )
    {
        // The description's name is the login type. An unregistered type throws
        // IllegalArgumentException, which create and the Bearer path of createLoginProcessor pass
        // on to their callers.
        String loginType = description.getName();
        OAuthServerDescription serverDescription = OAuthServerDescription.get( loginType );
        if( serverDescription != null )
        {
            return new OAuthLoginProcessor( description, serverDescription );
        }
        throw new IllegalArgumentException( "Plugin not found for OAuth server: " + loginType );
    }

    @Nonnull
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return createSession( description );
    }

    @Override
    @Nonnull
    public String getDisplayName( @Nullable Map<String, String> configurationProperties )
    {
        // Falls back to name(), so a null map or a missing logintype gives the label for "oauth",
        // translated in the thread's client locale.
        String loginType = null;
        if( configurationProperties != null )
        {
            loginType = configurationProperties.get( "logintype" );
        }
        if( loginType == null )
        {
            loginType = name();
        }
        return OAuthStructureProvider.instance.translateLabel( ClientLocale.getThreadLocale(), loginType );
    }

    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( Map<String, String> clientProperties, boolean erpAccount, boolean singleSignOn )
    {
        String loginType = clientProperties.get( "logintype" );
        // A logintype with no registered server description still yields a description, just
        // without icon and color. The two puts write into the caller's own map.
        if( loginType != null )
        {
            OAuthServerDescription serverDescription = OAuthServerDescription.get( loginType );
            if( serverDescription != null )
            {
                clientProperties.put( "icon", serverDescription.getIconURL( clientProperties ) );
                clientProperties.put( "color", serverDescription.getColor( clientProperties ) );
            }
            return new AuthenticationDescription( this, clientProperties, loginType, AuthenticationDescription.BasicSupport.No );
        }
        return null;
    }

    @Nullable
    @Override
    public LoginProcessor createLoginProcessor( AuthenticationDescription description, @Nullable String authentication, HttpServletRequest request,
            boolean application )
    {
        // Only a header starting with "Bearer " is considered. The token is cut at index 6 and
        // trimmed, so "Bearer abc" yields "abc".
        if( authentication != null && authentication.startsWith( "Bearer " ) )
        {
            // we must handle only access tokens from this provider.
            String accessToken = authentication.substring( 6 ).trim();
            OAuthLoginProcessor loginProcessor = sessionCache.get( accessToken );
            if( loginProcessor == null )
            {
                loginProcessor = createSession( description );
                loginProcessor.processAccessToken( accessToken );
            }
            // A token that resolves no login ID is neither cached nor returned, so the request
            // falls through to the callback check below. On a cache hit the entry is put again.
            if( loginProcessor.getLoginID() != null )
            {
                sessionCache.put( accessToken, loginProcessor );
                // set fake session to prevent hard session creation
                ProxyHttpServletRequest.setSession( request, new FakeHttpSession() );
                return loginProcessor;
            }
        }
        // test if this request is the callback from login authentication provider.
        if( request.getRequestURI().endsWith( "/login/" + description.getName() ) )
        {
            // For a description named "google" this matches URIs ending in "/login/google". The
            // pending login is looked up from the request itself.
            return OAuthLoginProcessor.findPendingLogin( request );
        }
        return null;
    }

    @Nonnull
    @Override
    public Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration configuration,
            @Nonnull List<Map<String, String>> originalInConfig )
    {
        // logintype, client_id and client_secret are always copied, possibly as null values. The
        // remaining keys depend on whether the login type is registered.
        HashMap<String, String> result = new HashMap<>();

        String loginType = clientProperties.get( "logintype" );
        OAuthServerDescription description = OAuthServerDescription.get( loginType );

        result.put( "logintype", loginType );
        result.put( OAuthServerDescription.CLIENT_ID, clientProperties.get( OAuthServerDescription.CLIENT_ID ) );
        result.put( OAuthServerDescription.CLIENT_SECRET, clientProperties.get( OAuthServerDescription.CLIENT_SECRET ) );
        if( description != null )
        {
            // use_oauth_conn is kept only when the oauth.connection plugin is loaded and this
            // description's provider is configured there; otherwise it is dropped.
            if( OAuthServerDescription.OAUTH_CONNECTION && description.hasOauthConnectionSettings() )
            {
                result.put( OAuthServerDescription.USE_OAUTH_CONNECTION, clientProperties.get( OAuthServerDescription.USE_OAUTH_CONNECTION ) );
            }
            result.putAll( description.applySettings( clientProperties, configuration, originalInConfig ) );
        }
        else
        {
            // Unregistered types keep only the keys prefixed with the login type and a dot, e.g.
            // "mytype.url" for the type "mytype".
            result.putAll( OAuthServerDescription.applySettings( loginType, clientProperties ) );
        }
        return result;
    }

    @Override
    public void transformGuiProperties( Map<String, Object> properties )
    {
        // If logintype is missing or not a String, or names no registered description, the
        // exception is caught below and the method returns without transforming anything.
        try
        {
            Objects.nonNull( (String)properties.get( "logintype" ) );
            OAuthServerDescription description = OAuthServerDescription.get( (String)properties.get( "logintype" ) );
            Objects.nonNull( description );
            description.transformGuiProperties( properties );
        }
        catch( NullPointerException | ClassCastException e )
        {
            // ignore
        }
    }
}
