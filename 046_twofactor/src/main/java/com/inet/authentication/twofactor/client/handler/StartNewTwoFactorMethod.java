/*
 * Creates the data for a new 2FA setting of the given provider and returns it together with the
 * HTML the provider renders for it. The user is the logged-in account, or else the account whose
 * id the session holds under "AccontID.TwoFactor". The new data is only returned to the client and
 * is not stored here.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Create a new setting for 2FA of the current user.
 *
 */
public class StartNewTwoFactorMethod extends ServiceMethod<StartNewTwoFactorRequest, StartNewTwoFactorResponse>
{

  @Override
  public StartNewTwoFactorResponse invoke( final HttpServletRequest request, final HttpServletResponse response,
                                           final StartNewTwoFactorRequest requestBody )
    throws IOException
  {
    final TwoFactorProvider provider = TwoFactorManagerImpl.getInstance().getProvider( requestBody.getProviderKey());
    UserAccount user = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();

    // The session id is needed during the two-factor step, before the user counts as logged in.
    if (user == null)
    {
      GUID accountID = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor");
      if(accountID != null)
      {
        user = UserManager.getRecoveryEnabledInstance().getUserAccount( accountID);
      }
    }
    
    if (user == null)
    {
      // Without a user, the client receives a null response rather than an error.
      return null;
    }

    if (provider.available( user ))
    {
      // The provider creates the data from the user id, and the same data is passed to
      // showCurrentSettings with true so that the HTML matches what is returned.
      final String data = provider.createData( user.getID() );
      final String html = provider.showCurrentSettings( user, data, true );

      return new StartNewTwoFactorResponse( requestBody.getProviderKey(), data, html );
    }

    // A provider that is not available for this user also yields a null response.
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "usersandgroups.startnewtwofactor";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

}
