package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Create a new setting for 2FA of the current user.
 *
 */
@JsonData
public class StartNewTwoFactorRequest
{

  private String providerKey;

  private StartNewTwoFactorRequest()
  {
    // for json
  }

  /**
   * Get the key.
   * 
   * @return key key that identifies the provider.
   */
  public String getProviderKey()
  {
    return providerKey;
  }

}
