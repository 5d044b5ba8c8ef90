/*
 * Describes the Facebook OAuth endpoints and how to fetch the user's profile. Unlike Azure and
 * Google, it sends the access token as a query parameter on the Graph "me" request rather than as
 * a header. The scope requests only "email". The display name prefers the email, then the given
 * and family names joined by a space, and otherwise returns null.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Default description for facebook
 */
public class FacebookServerDescription implements OAuthServerDescription
{

    @Override
    @Nonnull
    public String name()
    {
        return "facebook";
    }

    @Override
    public String getColor( Map<String, String> settings )
    {
        // The color is fixed regardless of the settings.
        return "#385499";
    }

    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config )
    {
        return "https://www.facebook.com/dialog/oauth";
    }

    @Override
    public String getTokenURL( @Nonnull AuthenticationDescription config )
    {
        return "https://graph.facebook.com/oauth/access_token";
    }

    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Value come from login server" )
    public URLConnection getDataConnection( @Nonnull AuthenticationDescription config, String accessToken ) throws IOException
    {
        // The URL asks for email, name, id and a 300x300 picture. The token is URL-encoded so that
        // characters such as '&' or '+' cannot split or alter the query string.
        return new URL( "https://graph.facebook.com/me" + //
            "?fields=email,name,id,picture.width(300).height(300)" + //
            "&access_token=" + EncodingFunctions.encodeUrlParameter( accessToken ) ) //
                .openConnection();
    }

    @Override
    public String getScope( @Nonnull AuthenticationDescription config )
    {
        // Only "email" is requested, which lets the profile response include the address used by
        // getLoginDisplayName.
        return "email";
    }

    @Override
    @Nullable
    public String getLoginDisplayName( @Nullable String email,
                                       @Nullable String givenName,
                                       @Nullable String familyName,
                                       String alternativeLoginID )
    {
        // A non-empty email always wins, and the name parameters are not consulted.
        if( !StringFunctions.isEmpty( email ) )
        {
            return email;
        }

        StringBuilder displayName = new StringBuilder();
        boolean firstNameIsEmpty = StringFunctions.isEmpty( givenName );
        boolean lastNameIsEmpty = StringFunctions.isEmpty( familyName );

        // For example, given "Ann" and family "Lee" produce "Ann Lee", while "Ann" with an empty
        // family name produces "Ann".
        if( !firstNameIsEmpty )
        {
            displayName.append( givenName );
        }
        // The space is added only when both parts are present, so there is never a leading or
        // trailing space.
        if( !firstNameIsEmpty && !lastNameIsEmpty )
        {
            displayName.append( ' ' );
        }
        if( !lastNameIsEmpty )
        {
            displayName.append( familyName );
        }
        // When email and both names are empty, the method returns null rather than an empty
        // string; alternativeLoginID is never used.
        if( displayName.length() > 0 )
        {
            return displayName.toString();
        }
        return null;
    }
}
