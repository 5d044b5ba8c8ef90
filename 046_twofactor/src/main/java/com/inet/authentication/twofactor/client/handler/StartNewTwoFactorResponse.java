package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;

/**
 * Response with the data of a newly started 2FA setting.
 *
 */
@JsonData
public class StartNewTwoFactorResponse
{

  private String twoFactorHtmlSnippet;

  private String twoFactorData;

  private String providerKey;

  /**
   * Create a response.
   * 
   * @param key the provider key.
   * @param twoFactorData data of the new setting.
   * @param twoFactorHtmlSnippet HTML snippet to display dynamic data.
   */
  public StartNewTwoFactorResponse( String key, String twoFactorData, String twoFactorHtmlSnippet )
  {
    this.providerKey = key;
    this.twoFactorData = twoFactorData;
    this.twoFactorHtmlSnippet = twoFactorHtmlSnippet;
  }
}
