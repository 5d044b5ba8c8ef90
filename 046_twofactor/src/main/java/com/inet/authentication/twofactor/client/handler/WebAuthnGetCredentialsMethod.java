/*
 * Returns WebAuthn credential data for one stored setting of the session's account. It parses the
 * account's two-factor field as a JSON list of settings and keeps only the setting whose id
 * matches the request. It passes that setting's data and the HTTP request to
 * WebAuthnTwoFactorProvider.getCredentials. A missing account, empty field, missing id or
 * unmatched id all give a null response. It does not check which provider the matched setting
 * belongs to.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.server.webauthn.WebAuthnTwoFactorProvider;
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
import java.util.List;

/**
 * Service method to get credentials for the current selected web authentication of the current user.
 *
 */
public class WebAuthnGetCredentialsMethod extends ServiceMethod<WebAuthnGetCredentialsRequest, WebAuthnGetCredentialsResponse>
{

  @Override
  public WebAuthnGetCredentialsResponse invoke( final HttpServletRequest request, HttpServletResponse response,
                                                WebAuthnGetCredentialsRequest requestBody )
    throws IOException
  {
    final GUID accountId = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor" );
    final UserAccount account = UserManager.getRecoveryEnabledInstance()
                                                                                            .getUserAccount( accountId );

    if (account != null)
    {
      final String data = account.getValue( FieldTwoFactor.INSTANCE );
      // An account without 2FA data returns null here, before any parsing.
      if (StringFunctions.isEmpty( data ))
      {
        return null;
      }

      List<TwoFactorSetting> settings = new Json().fromJson( data,
                                                             new JsonParameterizedType( List.class,
                                                                                        TwoFactorSetting.class ) );

      GUID settingId = requestBody.getProviderID();
      // Without a setting id, no setting is picked and the method returns null.
      if (settingId != null)
      {
        // The parsed list is filtered in place; if several settings share the id, the first one in
        // stored order is used.
        settings.removeIf( s -> !s.id.equals( settingId ));
        if (!settings.isEmpty())
        {
          // Only the stored setting data and the request reach getCredentials, which builds the
          // response.
          return WebAuthnTwoFactorProvider.getCredentials( settings.get( 0 ).data, request );
        }
      }
    }
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "twofactor.webauthcredentials";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

}
