/*
 * Describes a generic OpenID Connect provider whose endpoints come from the discovery document
 * under the openid.baseurl setting. loadEndpoints fetches the authorization, token and userinfo
 * endpoints once per base URL and caches them, and the URL getters and getDataConnection read from
 * that cache. Color and icon come from settings, with fixed or inherited fallbacks.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Implementation for a generic OpenID Connect server.
 */
public class OpenIdServerDescription implements OAuthServerDescription
{

    /**
     * Discovered endpoints keyed by the raw openid.baseurl value, shared by all instances.
     */
    private static final MemoryStoreMap<String, ServerEndpoints> endpointCache = new MemoryStoreMap<>();
    
    static
    {
        // Entries expire after 3600, after which the discovery document is fetched again.
        endpointCache.setTimeout( 3600, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name()
    {
        // This name is also the login source that OpenIdLoginProcessor stores in login settings.
        return "openid";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthenticationURL( AuthenticationDescription authenticationDescription )
    {
        return loadEndpoints(authenticationDescription).authorizationEndpoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenURL( AuthenticationDescription authenticationDescription )
    {
        return loadEndpoints(authenticationDescription).tokenEndpoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Value come from login server")
    public URLConnection getDataConnection( AuthenticationDescription authenticationDescription, String accessToken ) throws IOException
    {
        // The access token goes in a Bearer Authorization header to the discovered userinfo
        // endpoint; the connection is returned before it is connected, so callers can still add
        // headers.
        URLConnection connection = new URL(loadEndpoints(authenticationDescription).userInfoEndpoint).openConnection();
        connection.setRequestProperty( "Authorization", "Bearer " + accessToken );
        return connection;
    }


    @Override
    public String getColor( @Nullable Map<String, String> settings )
    {
        if(settings != null)
        {
            // A missing or empty openid.color falls back to the fixed default color.
            String value = settings.get( "openid.color" );
            if(!StringFunctions.isEmpty( value ))
            {
                return value;
            }
        }
        return "#f78c40";
    }

    @Override
    public String getIconURL( @Nullable Map<String, String> settings )
    {
        if(settings != null)
        {
            String value = settings.get( "openid.icon" );
            if(!StringFunctions.isEmpty( value ))
            {
                // The icon setting is used only when it parses as a URL; otherwise the interface
                // default applies.
                URL url = IOFunctions.getURLFromString( value );
                if(url != null)
                {
                    return url.toString();
                }
            }
        }
        return OAuthServerDescription.super.getIconURL(settings);
    }

    @Nonnull
    private static ServerEndpoints loadEndpoints( AuthenticationDescription authenticationDescription ) 
    {
        String baseURL = authenticationDescription.getSettings().get( "openid.baseurl" );
         
        ServerEndpoints endpoints = endpointCache.get(baseURL);
        if(endpoints == null)
        {
            String url = baseURL;
            if(!url.contains( "://" ))
            {
                url = "https://" + url;
            }
            if(!url.endsWith( "/" ))
            {
                url = url + "/";
            }
            url = url + ".well-known/openid-configuration";
            // The document is read with a timeout of 5000, following redirects.
            try(InputStream in = new FastBufferedInputStream( IOFunctions.openStreamSupportingRedirect( new URL(url), 5000 ) ))
            {
                Json json = new Json();
                HashMap<String, String> values = json.fromJson( in, HashMap.class );
                endpoints = new ServerEndpoints();
                // A missing endpoint throws NullPointerException naming the key, and nothing is
                // cached.
                endpoints.authorizationEndpoint = Objects.requireNonNull( values.get( "authorization_endpoint" ), "authorization_endpoint" );
                endpoints.tokenEndpoint = Objects.requireNonNull( values.get( "token_endpoint" ), "token_endpoint" );
                endpoints.userInfoEndpoint = Objects.requireNonNull( values.get( "userinfo_endpoint" ), "userinfo_endpoint" );
                endpointCache.put( baseURL, endpoints );
            }
            catch( IOException e )
            {
                ErrorCode.throwAny( e );
            }
        }
        return endpoints;
    }

    /**
     * Holds the three endpoint URLs from one discovery document.
     */
    static class ServerEndpoints 
    {
        private String authorizationEndpoint;
        private String tokenEndpoint;
        private String userInfoEndpoint;
    }
}
