/*
 * Supplies an OAuth provider whose endpoints all come from configuration settings. The
 * authentication and token URLs are read from the settings map under keys prefixed with the
 * provider name. The user-info request is opened against a configured URL and carries the access
 * token as a bearer credential.
 */
package com.inet.authentication.oauth.ex;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * This class implements the supergit OAuth provider.
 */
public class OAuthExServerDescription implements OAuthServerDescription
{

    static final String NAME                     = "supergit";

    /**
     * Settings keys are derived from NAME, so this one is "supergit.authentication.server".
     */
    static final String OAUTH_AUTHENTICATION_URL = NAME + ".authentication.server";

    static final String OAUTH_TOKEN_URL          = NAME + ".token.server";

    static final String OAUTH_USERINFO_URL       = NAME + ".userinfo.server";

    @Override
    @Nonnull
    public String name()
    {
        return NAME;
    }

    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config )
    {
        return config.getSettings().get( OAUTH_AUTHENTICATION_URL );
    }

    @Override
    public String getTokenURL( @Nonnull AuthenticationDescription config )
    {
        return config.getSettings().get( OAUTH_TOKEN_URL );
    }

    @Override
    public URLConnection getDataConnection( @Nonnull AuthenticationDescription config, String accessToken )
                                                                                                          throws IOException
    {
        // The user-info URL is read from settings on every call. A malformed value makes the URL
        // constructor throw MalformedURLException, which is an IOException subclass, so it passes
        // through the declared throws clause.
        URL url = new URL( config.getSettings().get( OAUTH_USERINFO_URL ) );
        URLConnection urlConn = url.openConnection();
        urlConn.setRequestProperty( "Authorization", "Bearer " + accessToken );
        return urlConn;
    }
}
