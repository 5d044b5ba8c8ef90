package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.authentication.twofactor.api.TwoFactorSetting;

/**
 * Request to verfiy a code for an two factor setting.
 *
 */
@JsonData
public class TwoFactorVerifyCodeRequest
{

  private TwoFactorSetting setting;

  private String code;

  private TwoFactorVerifyCodeRequest()
  {
    // for json
  }

  /**
   * Return the setting to verify.
   * 
   * @return setting the 2FA setting description
   */
  public TwoFactorSetting getProviderSetting()
  {
    return setting;
  }

  /**
   * Return the mfa code.
   * 
   * @return code the mfa code to check
   */
  public String getCode()
  {
    return code;
  }

}
