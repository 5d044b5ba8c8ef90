/*
 * Looks up the account whose id the session holds under "AccontID.TwoFactor" and picks which of
 * its stored 2FA settings the login page should show. It parses the account's two-factor field as
 * a JSON list of settings and drops any setting whose provider is not registered or not available
 * for the account. It chooses the active setting and builds a description for every remaining
 * setting. It asks the chosen setting's provider to render its current settings, then records that
 * setting as the last selected one. If there is no account, no data or no usable setting, it
 * returns an empty response.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.client.TwoFactorSettingDescription;
import com.inet.authentication.twofactor.server.internal.LastSelectedTwoFactorField;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Finds the active 2FA provider for current user.
 *
 */
public class GetActiveTwoFactorMethod extends ServiceMethod<GetActiveTwoFactorRequest, GetActiveTwoFactorResponse>
{

  /**
   * Returns the chosen setting plus all usable settings as options, or a response with a null
   * selection and an error text if the provider step fails.
   */
  @Override
  public GetActiveTwoFactorResponse invoke( final HttpServletRequest request, HttpServletResponse response,
                                            GetActiveTwoFactorRequest requestBody )
    throws IOException
  {
    final GUID accountId = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor" );
    final UserAccount account = accountId != null ? UserManager.getRecoveryEnabledInstance()
                                                                                            .getUserAccount( accountId )
                                                  : null;

    if (account != null)
    {
      final String data = account.getValue( FieldTwoFactor.INSTANCE );
      if (!StringFunctions.isEmpty( data ))
      {
        List<TwoFactorSetting> settings = new Json().fromJson( data,
                                                               new JsonParameterizedType( List.class,
                                                                                          TwoFactorSetting.class ) );
        // An empty JSON list skips the filtering and ends in the no-user warning below.
        if (!settings.isEmpty())
        {
          // drop settings whose provider is missing or not available for this user
          settings.removeIf( setting -> {
            TwoFactorProvider provider = TwoFactorManagerImpl.getInstance().getProvider( setting.provider);
            if (provider == null || !provider.available( account ))
            {
              return true;
            }
            return false;
          } );

          // If every stored setting was filtered out, the code falls through to the same warning
          // as a user without 2FA.
          if (!settings.isEmpty())
          {
            TwoFactorSetting active = null;
            String preferred = requestBody.getPreferredProviderId();
            // Only a null preferred id falls back to the stored last selection; an empty string
            // from the request skips both, so the first setting becomes active.
            if(preferred == null)
            {
              preferred = account.getValue( LastSelectedTwoFactorField.INSTANCE );
            }
            if (!StringFunctions.isEmpty( preferred ))
            {
              GUID pref = GUID.valueOf( preferred );
              // The match is by setting id, not provider key; the first setting with that id wins.
              Optional<TwoFactorSetting> optional = settings.stream()
                                                            .filter( s -> s.id.equals( pref ) )
                                                            .findFirst();
              if (optional.isPresent())
              {
                active = optional.get();
              }
            }
            // A preferred id that matches no remaining setting, for example one whose provider
            // became unavailable, also falls back to the first setting in stored order.
            if (active == null)
            {
              active = settings.get( 0 );
            }

            List<TwoFactorSettingDescription> options = settings.stream().map( s -> {
              String displayName = s.displayName;
              if(StringFunctions.isEmpty( displayName ))
              {
                // Settings without a registered provider were removed above, so the lookup here
                // finds one when the setting has no display name of its own.
                displayName = TwoFactorManagerImpl.getInstance().getProvider( s.provider).getDisplayName();
              }
              return new TwoFactorSettingDescription( s.id, s.provider, displayName);
            } ).collect( Collectors.toList() );

            try
            {
              TwoFactorProvider impl = TwoFactorManagerImpl.getInstance().getProvider( active.provider);
              // The third argument is false here, whereas StartNewTwoFactorMethod passes true when
              // it renders freshly created data.
              impl.showCurrentSettings( account, active.data, false );
              String value = active.id.toString();
              // The last selection is written only after rendering succeeds, so a setting whose
              // provider throws is not remembered; the old value is ignored and overwritten.
              UserManager.getRecoveryEnabledInstance()
                         .updateUserData( account.getID(), LastSelectedTwoFactorField.INSTANCE, old -> value );
              String name = active.displayName;
              if(StringFunctions.isEmpty( name ))
              {
                name = TwoFactorManagerImpl.getInstance().getProvider( active.provider).getDisplayName();
              }
              TwoFactorSettingDescription description = new TwoFactorSettingDescription( active.id,
                                                                   active.provider,
                                                                   name);
              return new GetActiveTwoFactorResponse( description, options );
            }
            catch (Exception e)
            {
              LoginProcessor.LOGGER.debug( e );
              GetActiveTwoFactorResponse res = new GetActiveTwoFactorResponse( null, options );
              // Only a ClientMessageException message reaches the client; other exceptions give a
              // fixed text and are logged at debug level only.
              res.setError( e instanceof ClientMessageException ? e.getMessage() : "Error loading the Two Factor Authentication.");
              return res;
            }
          }
        }
      }
    }
    // Reached for a missing account, an empty two-factor field, an empty list, or a list whose
    // settings were all filtered out.
    LoginProcessor.LOGGER.warn( "GetActiveTwoFactorProvider: no 2FA user");
    return new GetActiveTwoFactorResponse( null, Collections.emptyList() );
  }

  @Override
  public String getMethodName()
  {
    return "twofactor.getactiveprovider";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

}
