package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to verfiy a endered mfa code.
 *
 */
@JsonData
public class VerifyTwoFactorRequest
{

  private GUID id;

  private String code;

  private VerifyTwoFactorRequest()
  {
    // for json
  }

  /**
   * Return the 2FA setting id.
   * 
   * @return id GUID of the 2fatcor setting.
   */
  public GUID getProviderID()
  {
    return id;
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
