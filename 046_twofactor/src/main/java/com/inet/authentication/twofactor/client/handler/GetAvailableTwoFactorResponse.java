package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.authentication.twofactor.client.TwoFactorProviderDescription;

import java.util.List;

/**
 * Get all available two factor providerds
 *
 */
@JsonData
public class GetAvailableTwoFactorResponse
{

  private List<TwoFactorProviderDescription> availableProviders;

  /**
   * Create a response.
   * 
   * @param availableProviders list of available providers
   */
  public GetAvailableTwoFactorResponse( List<TwoFactorProviderDescription> availableProviders )
  {
    this.availableProviders = availableProviders;
  }
}
