/*
 * Checks a code against a 2FA setting that the client sends in full, with the decision delegated
 * to validateSettingCode. It reads no session state and no account, so it can test a setting that
 * has not been stored yet. It returns only whether the code was accepted.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Service method to verify a two factor MFA.
 *
 */
public class TwoFactorVerifyCodeMethod extends ServiceMethod<TwoFactorVerifyCodeRequest, TwoFactorVerifyCodeResponse>
{

  @Override
  public TwoFactorVerifyCodeResponse invoke( final HttpServletRequest request, final HttpServletResponse response,
                                             final TwoFactorVerifyCodeRequest requestBody )
    throws IOException
  {
    boolean valid = TwoFactorManagerImpl.getInstance().validateSettingCode( requestBody.getProviderSetting(), requestBody.getCode() );

    return new TwoFactorVerifyCodeResponse( valid );
  }

  @Override
  public String getMethodName()
  {
    return "twofactor.verifycode";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

}
