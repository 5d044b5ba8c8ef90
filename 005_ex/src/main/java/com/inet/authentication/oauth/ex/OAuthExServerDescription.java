/*
 * Supplies an OAuth server named "supergit" whose three endpoint URLs are not fixed but read from
 * the authentication settings under the keys declared here. The structure provider uses the same
 * keys, so the values an administrator enters are what these methods return. User data is fetched
 * by authorizing a connection to the userinfo URL with the access token.
 */
package com.inet.authentication.oauth.ex;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sample OAuth server.
 */
public class OAuthExServerDescription implements OAuthServerDescription
{
    /**
     * Setting keys shared with the structure provider, which creates, shows and validates fields
     * under exactly these names.
     */
    static final String NAME                     = "supergit";
    static final String OAUTH_AUTHENTICATION_URL = "supergit.authentication.server";
    static final String OAUTH_TOKEN_URL          = "supergit.token.server";
    static final String OAUTH_USERINFO_URL       = "supergit.userinfo.server";

    @Override
    public String name()
    {
        return NAME;
    }

    @Override
    public String getAuthenticationURL(AuthenticationDescription config)
    {
        return config.getSettings().get(OAUTH_AUTHENTICATION_URL);
    }

    @Override
    public String getTokenURL(AuthenticationDescription config)
    {
        return config.getSettings().get(OAUTH_TOKEN_URL);
    }

    @Override
    public URLConnection getDataConnection(AuthenticationDescription config, String accessToken) throws IOException
    {
        URL url = new URL(config.getSettings().get(OAUTH_USERINFO_URL));
        URLConnection conn = url.openConnection();
        // The access token travels as a Bearer Authorization header, and the connection is handed
        // back before any request is sent.
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        return conn;
    }

}
