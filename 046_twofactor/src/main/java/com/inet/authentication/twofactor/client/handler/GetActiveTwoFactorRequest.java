package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Request the active 2FA settings of current user.
 *
 */
@JsonData
public class GetActiveTwoFactorRequest
{

  private String preferredProviderId;

  private GetActiveTwoFactorRequest()
  {
    // for json
  }

  /**
  * 
  * @return configuration id of 2factor 
   */
  public String getPreferredProviderId()
  {
    return preferredProviderId;
  }

}
