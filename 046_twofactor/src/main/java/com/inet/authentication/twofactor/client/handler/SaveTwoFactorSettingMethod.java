package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

/**
 * Stores the first two factor setting of a user who was sent to the forced set-up page before being logged in. The
 * page verifies the new setting's code first ("twofactor.verifycode") and logs in with the stored setting afterwards
 * ("twofactor.verifytwofactor"). A user who already has a setting must log in with it; none is added here.
 */
public class SaveTwoFactorSettingMethod extends ServiceMethod<SaveTwoFactorSettingRequest, SaveTwoFactorSettingResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public SaveTwoFactorSettingResponse invoke( HttpServletRequest request, HttpServletResponse response,
                                              SaveTwoFactorSettingRequest requestBody )
    throws IOException
  {
    GUID accountId = (GUID)request.getSession().getAttribute( "AccontID.TwoFactor" );
    TwoFactorSetting setting = requestBody == null ? null : requestBody.getSetting();
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    UserAccount account = accountId == null ? null : userManager.getUserAccount( accountId );
    if( account == null || setting == null || setting.id == null || setting.data == null )
    {
      return new SaveTwoFactorSettingResponse( false, null );
    }
    TwoFactorManagerImpl manager = TwoFactorManagerImpl.getInstance();
    TwoFactorProvider provider = manager.getProvider( setting.provider );
    if( provider == null || !provider.available( account ) || manager.getSettings( accountId ) != null )
    {
      return new SaveTwoFactorSettingResponse( false, null );
    }
    String value = new Json().toJson( Collections.singletonList( setting ) );
    userManager.updateUserData( accountId, FieldTwoFactor.INSTANCE, old -> value );
    return new SaveTwoFactorSettingResponse( true, setting.id );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "twofactor.savesetting";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

}
