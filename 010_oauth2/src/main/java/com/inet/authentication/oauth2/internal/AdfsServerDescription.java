package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login with a Microsoft Active Directory Federation Services (AD FS) server. The server is the setting "adfs.server";
 * "adfs.trustall" accepts its certificate without a check. No client secret is needed.
 */
public class AdfsServerDescription implements OAuthServerDescription
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "adfs";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription config )
    {
        return getServer( config ) + "/adfs/oauth2/authorize";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenURL( @Nonnull AuthenticationDescription config )
    {
        return getServer( config ) + "/adfs/oauth2/token";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTrustAllCerificates( @Nonnull AuthenticationDescription config )
    {
        return Boolean.parseBoolean( config.getSettings().get( "adfs.trustall" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getLoginDisplayName( @Nullable String email, @Nullable String givenName, @Nullable String familyName,
                                       @Nullable String alternativeLoginID )
    {
        // the id_token of AD FS often holds only the unique_name (DOMAIN\\user)
        String name = OAuthServerDescription.super.getLoginDisplayName( email, givenName, familyName, alternativeLoginID );
        return name != null ? name : alternativeLoginID;
    }

    /**
     * The AD FS server from the settings with a scheme and without a trailing slash.
     *
     * @param config contains all settings for the access
     * @return the base URL of the server
     */
    @Nonnull
    private static String getServer( @Nonnull AuthenticationDescription config )
    {
        String server = config.getSettings().get( "adfs.server" );
        if( StringFunctions.isEmpty( server ) )
        {
            throw new IllegalArgumentException( "No AD FS server is set (adfs.server)." );
        }
        server = server.trim();
        if( !server.contains( "://" ) )
        {
            server = "https://" + server;
        }
        while( server.endsWith( "/" ) )
        {
            server = server.substring( 0, server.length() - 1 );
        }
        return server;
    }
}
