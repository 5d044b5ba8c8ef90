package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request the public key credentials for web authentication.
 *
 */
@JsonData
public class WebAuthnGetCredentialsRequest
{

  private GUID id;

  private WebAuthnGetCredentialsRequest()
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

}
