/*
 * Lists the 2FA providers that a user may set up during the two-factor step. It reads all
 * plugin-registered TwoFactorProvider instances and the account id from the session. The list is
 * filled only when an account id is present and the manager reports no settings for that account.
 * Otherwise the response carries an empty list.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.client.TwoFactorProviderDescription;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Get all available two factor providerds
 *
 */
public class GetAvailableTwoFactorMethod extends ServiceMethod<Void, GetAvailableTwoFactorResponse>
{

  @Override
  public GetAvailableTwoFactorResponse invoke( HttpServletRequest request, HttpServletResponse response, Void requestBody )
    throws IOException
  {
    List<TwoFactorProvider> providers = ServerPluginManager.getInstance().get( TwoFactorProvider.class );
    GUID accountId = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor");
    
    List<TwoFactorProviderDescription> availableProviders = new ArrayList<>();
    // Any non-null result from getSettings, for whatever reason, leaves the list empty, as does a
    // session without an account id.
    if(accountId != null && TwoFactorManagerImpl.getInstance().getSettings( accountId ) == null)
    {
      List<TwoFactorProvider> available = providers.stream().filter( p -> {
        // The account is looked up again for each provider the filter checks, not once for the
        // whole list.
        UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( accountId);
        return p.available( account );
      } ).collect( Collectors.toList());
      
      // Each description gets a fixed third argument of true together with the provider's name,
      // display name and whether it allows more than one setting.
      availableProviders = available.stream()
                       .map( p -> new TwoFactorProviderDescription( p.getExtensionName(),
                                                                p.getDisplayName(),
                                                                true,
                                                                p.supportsMultipleSettings() ) )
                       .collect( Collectors.toList() );
    }
    return new GetAvailableTwoFactorResponse( availableProviders );
  }

  @Override
  public String getMethodName()
  {
    return "twofactor.getavailableprovider";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }
}
