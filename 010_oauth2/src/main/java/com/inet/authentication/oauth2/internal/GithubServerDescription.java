package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * Login with GitHub. GitHub gives no id_token; the user data (login, id, name, email, avatar_url) comes from its user API.
 */
public class GithubServerDescription implements OAuthServerDescription
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "github";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config )
    {
        return "https://github.com/login/oauth/authorize";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenURL( @Nonnull AuthenticationDescription config )
    {
        return "https://github.com/login/oauth/access_token";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getScope( @Nonnull AuthenticationDescription config )
    {
        // GitHub knows no openid scope; these give the profile and the e-mail address
        return "read:user user:email";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URLConnection getDataConnection( @Nonnull AuthenticationDescription config, String accessToken ) throws IOException
    {
        URLConnection connection = new URL( "https://api.github.com/user" ).openConnection();
        connection.setRequestProperty( "Authorization", "Bearer " + accessToken );
        return connection;
    }
}
