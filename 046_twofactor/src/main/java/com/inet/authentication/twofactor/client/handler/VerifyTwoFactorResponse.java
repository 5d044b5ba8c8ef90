package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Result of verification.
 *
 */
@JsonData
public class VerifyTwoFactorResponse
{

  private boolean valid;

  /**
   * Creates a new result of verification
   * 
   * @param valid true if mfa was valid
   */
  public VerifyTwoFactorResponse( boolean valid )
  {
    this.valid = valid;
  }
}
