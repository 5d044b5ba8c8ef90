/*
 * Describes a generic OpenID Connect provider whose endpoints are read from the discovery document
 * below the configured "openid.baseurl". loadEndpoints fetches and caches the authorization, token
 * and user-info URLs for each base URL, and the URL getters and the user-info connection all go
 * through it. Button color and icon come from the settings, with defaults.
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
 * Generic OpenIDConnect login
 */
public class OpenIdServerDescription implements OAuthServerDescription
{

  /**
   * Endpoint URLs read from one discovery document.
   */
  static class Endpoints
  {
    private String authorizationUrl;

    private String tokenUrl;

    private String userInfoUrl;
  }

  /**
   * Keyed by the raw "openid.baseurl" setting, with 1 * 60 * 60 as the store's time limit.
   */
  private static final MemoryStoreMap<String, Endpoints> endpointCache = new MemoryStoreMap<>( 1 * 60 * 60, true );

  @Override
  public String name()
  {
    return "openid";
  }

  @Override
  public String getAuthenticationURL( AuthenticationDescription config )
  {
    Endpoints endpoints = loadEndpoints( config );
    return endpoints.authorizationUrl;
  }

  @Override
  public String getTokenURL( AuthenticationDescription config )
  {
    Endpoints endpoints = loadEndpoints( config );
    return endpoints.tokenUrl;
  }

  @Override
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Value come from login server" )
  public URLConnection getDataConnection( AuthenticationDescription config, String accessToken ) throws IOException
  {
    Endpoints endpoints = loadEndpoints( config );
    URLConnection userInfo = new URL( endpoints.userInfoUrl ).openConnection();
    // The user-info endpoint is called with the access token as a Bearer token.
    userInfo.setRequestProperty( "Authorization", "Bearer " + accessToken );
    return userInfo;
  }

  @Override
  public String getColor( @Nullable Map<String, String> settings )
  {
    if( settings != null )
    {
      String color = settings.get( "openid.color" );
      if( !StringFunctions.isEmpty( color ) )
      {
        return color;
      }
    }
    return "#f78c40";
  }

  @Override
  public String getIconURL( @Nullable Map<String, String> settings )
  {
    if( settings != null )
    {
      String icon = settings.get( "openid.icon" );
      if( !StringFunctions.isEmpty( icon ) )
      {
        // A configured icon is used only if it parses as a URL; otherwise the interface default
        // applies.
        URL iconURL = IOFunctions.getURLFromString( icon );
        if( iconURL != null )
        {
          return iconURL.toString();
        }
      }
    }
    return OAuthServerDescription.super.getIconURL( settings );
  }

  @Nonnull
  private static Endpoints loadEndpoints( AuthenticationDescription config )
  {
    String baseUrl = config.getSettings().get( "openid.baseurl" );
    Endpoints endpoints = endpointCache.get( baseUrl );
    if( endpoints == null )
    {
      String url = baseUrl.contains( "://" ) ? baseUrl : ( "https://" + baseUrl );
      if( !url.endsWith( "/" ) )
      {
        url = url + '/';
      }
      url = url + ".well-known/openid-configuration";

      try (InputStream is = new FastBufferedInputStream( IOFunctions.openStreamSupportingRedirect( new URL( url ), 5000 ) ))
      {
        HashMap<?, ?> result = new Json().fromJson( is, HashMap.class );
        endpoints = new Endpoints();
        // A missing endpoint throws NullPointerException naming the field, and nothing is cached,
        // so the next call fetches the document again.
        endpoints.authorizationUrl = Objects.requireNonNull( (String)result.get( "authorization_endpoint" ), "authorization_endpoint" );
        endpoints.tokenUrl = Objects.requireNonNull( (String)result.get( "token_endpoint" ), "token_endpoint" );
        endpoints.userInfoUrl = Objects.requireNonNull( (String)result.get( "userinfo_endpoint" ), "userinfo_endpoint" );
        endpointCache.put( baseUrl, endpoints );
      }
      catch( IOException e )
      {
        ErrorCode.throwAny( e );
      }
    }
    return endpoints;
  }

}
