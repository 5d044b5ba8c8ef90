/*
 * Supplies the "windows" authentication method at priority 100 and builds WindowsLoginProcessor
 * instances for it. createLoginProcessor chooses by the scheme of the Authorization header. Basic
 * credentials are authenticated against the request at once, while NTLM and Negotiate get a fresh
 * processor without that call. getAuthenticationDescription adds an icon and colour to the given
 * settings. applySettings keeps only the protocols entry.
 */
package com.inet.authentication.windows;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.config.Configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider to enable Windows authentication
 */
public class WindowsAuthenticationProvider implements SystemAuthenticationProvider {

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String name() {
    return "windows";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPriority() {
    return 100;
  }

  /**
   * Creates a new Windows login processor for the given description.
   * @param description the authentication description
   * @return the new login processor
   */
  @Nonnull
  public WindowsLoginProcessor newLoginProcessor( @Nonnull AuthenticationDescription description ) {
    return new WindowsLoginProcessor( description );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization,
                                              HttpServletRequest request, boolean isApplication )
  {
    // Without an Authorization header the provider declines by returning null.
    if( authorization == null )
    {
      return null;
    }
    // If authenticate throws, the error is logged and control falls to the NTLM/Negotiate test,
    // which a "Basic " header never matches, so the method returns null.
    if( authorization.startsWith( "Basic " ) )
    {
      try
      {
        WindowsLoginProcessor loginProcessor = new WindowsLoginProcessor( description );
        loginProcessor.authenticate( request );
        return loginProcessor;
      }
      catch( Exception ex )
      {
        WindowsLoginProcessor.LOGGER.error( ex );
      }
    }
    // Here the processor is returned without calling authenticate; any other scheme, such as
    // "Bearer x", reaches the final null.
    if( authorization.startsWith( "NTLM " ) || authorization.startsWith( "Negotiate " ) )
    {
      try
      {
        return new WindowsLoginProcessor( description );
      }
      catch( Exception ex )
      {
        WindowsLoginProcessor.LOGGER.error( ex );
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getDisplayName( @Nullable Map<String, String> settings )
  {
    // The display name is the localized message keyed by name(), that is "windows".
    return LoginApiAccessor.I18N.getMsg( name() );
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication, boolean isProxy )
  {
    // Writes the icon and colour into the caller's settings map, which the description then
    // receives.
    settings.put( "icon", getClass().getResource( "/com/inet/authentication/windows/windows8.png" ).toString() );
    settings.put( "color", "#2da2e8" );
    // Proxy mode yields BasicSupport.Only; otherwise Basic is offered as well (Also).
    return new AuthenticationDescription( this, settings, "windows", isProxy ? AuthenticationDescription.BasicSupport.Only : AuthenticationDescription.BasicSupport.Also );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration config,
                                            @Nonnull List<Map<String, String>> originalInConfig )
  {
    Map<String, String> map = new HashMap<>();
    // Only windows.protocols is carried over; if the client omits it, the stored value is null.
    map.put( "windows.protocols", clientProperties.get( "windows.protocols" ));
    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public LoginProcessor create( @Nonnull AuthenticationDescription description )
  {
    // Delegates to newLoginProcessor, so it returns the same kind of processor without
    // authenticating it.
    return newLoginProcessor( description );
  }
}
