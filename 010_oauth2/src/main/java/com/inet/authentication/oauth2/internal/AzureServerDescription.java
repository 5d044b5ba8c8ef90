/*
 * Supplies the Microsoft identity platform settings for an OAuth login. It builds the
 * authorization and token URLs from an optional tenant setting. It also opens a Graph userinfo
 * connection and a profile photo stream, both authorized by sending the access token as a Bearer
 * header. The two URL methods read the same "azure.tenant" setting and apply the same "common"
 * fallback, so they stay in step.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login with azure
 */
public class AzureServerDescription implements OAuthServerDescription
{

    @Override
    @Nonnull
    public String name()
    {
        return "azure";
    }

    @Override
    public String getAuthenticationURL( AuthenticationDescription config )
    {
        String tenant = config.getSettings().get( "azure.tenant" );
        if( StringFunctions.isEmpty( tenant ) )
        {
            tenant = "common";
        }
        return "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/authorize";
    }

    @Override
    public String getTokenURL( AuthenticationDescription config )
    {
        String tenant = config.getSettings().get( "azure.tenant" );
        // This repeats the fallback in getAuthenticationURL, so the authorize and token requests
        // address the same tenant.
        if( StringFunctions.isEmpty( tenant ) )
        {
            tenant = "common";
        }
        return "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token";
    }

    @Override
    public URLConnection getDataConnection( AuthenticationDescription config, String accessToken ) throws IOException
    {
        // openConnection does not send anything yet, so the Authorization header can still be
        // added before the response is read.
        URLConnection connection = new URL( "https://graph.microsoft.com/oidc/userinfo" ).openConnection();
        connection.setRequestProperty( "Authorization", "Bearer " + accessToken );
        return connection;
    }

    @Override
    public InputStream getAvatar( String accessToken )
    {
        try
        {
            // "$value" is a literal segment of the Graph path that asks for the raw photo bytes,
            // not a Java variable.
            URLConnection connection = new URL( "https://graph.microsoft.com/v1.0/me/photo/$value" ).openConnection();
            connection.setRequestProperty( "Authorization", "Bearer " + accessToken );
            return connection.getInputStream();
        }
        catch( IOException e )
        {
            // Any IOException, for example from an account without a photo, is passed to the debug
            // logger and the method returns null.
            LoginProcessor.LOGGER.debug( e );
        }
        return null;
    }

    @Override
    public String getColor( Map<String, String> settings )
    {
        // The color is fixed, and the settings map is ignored.
        return "#2672ec";
    }

    @Override
    @Nullable
    public String getLoginDisplayName( @Nullable String email,
                                       @Nullable String givenName,
                                       @Nullable String familyName,
                                       @Nullable String alternativeLoginID )
    {
        // Email and names are ignored; the result is null whenever alternativeLoginID is null.
        return alternativeLoginID;
    }
}
