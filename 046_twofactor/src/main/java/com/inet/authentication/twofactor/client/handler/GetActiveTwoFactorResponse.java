package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.authentication.twofactor.client.TwoFactorSettingDescription;

import java.util.List;

/**
 * Response to get the active 2FA
 *
 */
@JsonData
public class GetActiveTwoFactorResponse
{

  private TwoFactorSettingDescription selectedProvider;

  private List<TwoFactorSettingDescription> availableProviders;

  private String error;

  /**
   * Create a new response
   * 
   * @param selectedProvider the setting to activate
   * @param availableProviders all other active settings of the current user
   */
  public GetActiveTwoFactorResponse( TwoFactorSettingDescription selectedProvider,
                                     List<TwoFactorSettingDescription> availableProviders )
  {
    this.selectedProvider = selectedProvider;
    this.availableProviders = availableProviders;
  }

  /**
   * Set a error;
   *
   * @param error the error message
   */
  public void setError( String error )
  {
    this.error = error;
  }

}
