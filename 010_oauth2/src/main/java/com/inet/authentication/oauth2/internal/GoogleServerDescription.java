/*
 * Supplies the Google OAuth endpoints. The authorization and token URLs are fixed and do not
 * depend on the config. It opens a userinfo connection that carries the access token as a Bearer
 * header. The color is constant, and the display name is the email alone.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default description for google
 */
public class GoogleServerDescription implements OAuthServerDescription
{

    @Nonnull
    @Override
    public String name()
    {
        return "google";
    }

    @Override
    public String getColor( Map<String, String> settings )
    {
        // The color is fixed, and the settings map is ignored.
        return "#D43733";
    }

    @Override
    @Nonnull
    public String getAuthenticationURL( AuthenticationDescription config )
    {
        return "https://accounts.google.com/o/oauth2/v2/auth";
    }

    @Override
    public String getTokenURL( AuthenticationDescription config )
    {
        return "https://www.googleapis.com/oauth2/v4/token";
    }

    @Override
    public URLConnection getDataConnection( AuthenticationDescription config, String accessToken ) throws IOException
    {
        // Opening the connection sends no request yet, so the Authorization header is set in time
        // for the later read.
        URLConnection connection = new URL( "https://www.googleapis.com/oauth2/v3/userinfo" ).openConnection();
        connection.setRequestProperty( "Authorization", "Bearer " + accessToken );
        return connection;
    }

    @Override
    @Nullable
    public String getLoginDisplayName( @Nullable String email,
                                       @Nullable String givenName,
                                       @Nullable String familyName,
                                       String alternativeLoginID )
    {
        // The names and alternative ID are ignored, so a null email gives a null display name.
        return email;
    }
}
