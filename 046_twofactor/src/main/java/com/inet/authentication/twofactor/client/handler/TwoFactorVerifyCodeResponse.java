package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Result of verification.
 *
 */
@JsonData
public class TwoFactorVerifyCodeResponse
{

  private boolean valid;

  /**
   * Creates a new result of verification
   * 
   * @param valid true if code is valid.
   */
  public TwoFactorVerifyCodeResponse( boolean valid )
  {
    this.valid = valid;
  }
}
