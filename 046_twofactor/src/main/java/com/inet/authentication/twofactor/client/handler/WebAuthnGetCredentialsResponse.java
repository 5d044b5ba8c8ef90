package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Credential id and challenge for web authentication.
 *
 */
@JsonData
public class WebAuthnGetCredentialsResponse
{

  private String credentialId;

  private String challenge;

  /**
   * Creates a new set of data for web authentication
   * 
   * @param credentialId the credential id
   * @param challenge the challenge
   */
  public WebAuthnGetCredentialsResponse( String credentialId, String challenge )
  {
    this.credentialId = credentialId;
    this.challenge = challenge;
  }
}
