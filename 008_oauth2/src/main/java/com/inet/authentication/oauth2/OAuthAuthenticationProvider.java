/*
 * Connects the generic authentication framework to the registered OAuth server descriptions. Each
 * login rule carries a "logintype" setting that names an OAuthServerDescription.
 * getAuthenticationDescription turns such settings into an AuthenticationDescription, and
 * createOAuthProcessor looks the type up again to build an OAuthLoginProcessor.
 * createLoginProcessor accepts "Bearer" tokens and validates each one through a fresh processor.
 * Processors that resolve a login ID go into a static cache shared by all instances, so later
 * requests with the same token reuse them. applySettings and transformGuiProperties pass
 * configuration data on to the matching description.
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

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The oauth {@link AuthenticationProvider}.
 */
public class OAuthAuthenticationProvider implements AuthenticationProvider
{

    /**
     * Keyed by the access token with the "Bearer " prefix removed. Only processors whose
     * getLoginID was non-null are stored, so a cache hit skips processAccessToken entirely.
     */
    private static final MemoryStoreMap<String, OAuthLoginProcessor> loginCache = new MemoryStoreMap<>( 300, false );

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String name()
    {
        return "oauth";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 460;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return createOAuthProcessor( description );
    }

    /**
     * Creates a new {@link OAuthLoginProcessor} for this {@link AuthenticationDescription description}.
     *
     * @param description detailed authentication description
     * @return the new instance
     */
    public @Nonnull OAuthLoginProcessor createOAuthProcessor( @Nonnull AuthenticationDescription description )
    {
        String logintype = description.getName();
        // The description's name is the login type. A rule whose type has no registered
        // description fails here with IllegalArgumentException instead of producing a processor.
        OAuthServerDescription oAuthServerDescription = OAuthServerDescription.get(logintype);
        if (oAuthServerDescription == null)
        {
            throw new IllegalArgumentException( "Plugin not found for OAuth server: " + logintype );
        }
        return new OAuthLoginProcessor( description, oAuthServerDescription );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        String logintype = null;
        if (settings != null)
        {
            logintype = settings.get( "logintype" );
        }
        // Falls back to the provider name "oauth" when there are no settings or no "logintype"
        // entry, so a label is still translated.
        if (logintype == null)
        {
            logintype = name();
        }

        // The login type doubles as the label key and is translated for the locale bound to the
        // current thread.
        return OAuthStructureProvider.instance.translateLabel( ClientLocale.getThreadLocale(), logintype );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( Map<String, String> settings,
                                                                             boolean isAdminRequest, boolean isAuthorizable )
    {
        String logintype = settings.get( "logintype" );
        if (logintype != null)
        {
            OAuthServerDescription provider = OAuthServerDescription.get( logintype );
            if (provider != null)
            {
                // The caller's settings map itself is changed, so the icon and color travel with
                // the description. Either value may be null, for example when no "<name>.png"
                // resource exists.
                settings.put( "icon", provider.getIconURL( settings ) );
                settings.put( "color", provider.getColor( settings ) );
            }
            // A description is returned even for an unregistered login type; the failure only
            // shows up later, in createOAuthProcessor.
            return new AuthenticationDescription( this, settings, logintype, AuthenticationDescription.BasicSupport.No );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable LoginProcessor createLoginProcessor( AuthenticationDescription description,
                                                          @Nullable String authToken, HttpServletRequest request,
                                                          boolean isClientTypeSupportAuthorizeToken )
    {
        if( authToken != null && authToken.startsWith( "Bearer " ) )
        {
            // substring(6) keeps the space after "Bearer", which trim then removes; for example
            // "Bearer  abc " becomes "abc".
            authToken = authToken.substring( 6 ).trim();
            OAuthLoginProcessor oauthLoginProcessor = loginCache.get( authToken );
            if( oauthLoginProcessor == null )
            {
                oauthLoginProcessor = createOAuthProcessor( description );
                // On a cache miss the token is checked against the server. If no login ID results,
                // the processor is dropped and the request falls through to the URI check below.
                oauthLoginProcessor.processAccessToken( authToken );
            }
            if( oauthLoginProcessor.getLoginID() != null )
            {
                loginCache.put( authToken, oauthLoginProcessor );
                // Requests authenticated by token get a FakeHttpSession attached to the request.
                ProxyHttpServletRequest.setSession( request, new FakeHttpSession() );
                return oauthLoginProcessor;
            }
        }
        // Requests to ".../login/<name>" for this description are handed to findPendingLogin even without a
        // usable token.
        if( request.getRequestURI().endsWith( "/login/" + description.getName() ) )
        {
            return OAuthLoginProcessor.findPendingLogin(request);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientInput, @Nonnull Configuration configuration,
                                                       @Nonnull List<Map<String, String>> inputInConfig )
    {
        Map<String, String> result = new HashMap<>();
        String loginType = clientInput.get( "logintype" );
        OAuthServerDescription provider = OAuthServerDescription.get( loginType );
        // Client ID and secret are always copied, even when null. The connection flag is copied
        // only when the oauth.connection plugin is loaded and the provider has a configured
        // connection provider.
        result.put( "logintype", loginType );
        result.put( OAuthServerDescription.CLIENT_ID, clientInput.get( OAuthServerDescription.CLIENT_ID ) );
        result.put( OAuthServerDescription.CLIENT_SECRET, clientInput.get( OAuthServerDescription.CLIENT_SECRET ) );
        if( provider != null )
        {
            if( OAuthServerDescription.OAUTH_CONNECTION && provider.hasOauthConnectionSettings() )
            {
                result.put( OAuthServerDescription.USE_OAUTH_CONNECTION, clientInput.get( OAuthServerDescription.USE_OAUTH_CONNECTION ) );
            }
            result.putAll( provider.applySettings( clientInput, configuration, inputInConfig ) );
        }
        else
        {
            // Without a registered description, only keys prefixed with "<loginType>." are kept,
            // e.g. "google.tenant" for type "google".
            result.putAll( OAuthServerDescription.applySettings( loginType, clientInput ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transformGuiProperties( Map<String, Object> clientProps )
    {
        // A non-String "logintype" throws ClassCastException, and a missing or unregistered type
        // leaves a null provider that throws NullPointerException. Both are swallowed, so the
        // properties stay unchanged.
        try
        {
            String loginType = (String)clientProps.get( "logintype" );
            Objects.nonNull( loginType );
            OAuthServerDescription provider = OAuthServerDescription.get( loginType );
            Objects.nonNull( provider );
            provider.transformGuiProperties( clientProps );
        }
        catch( NullPointerException | ClassCastException expected )
        { // expected exception type
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultipleDescriptionSupported()
    {
        return true;
    }
}
