package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.authentication.twofactor.api.TwoFactorSetting;

/**
 * Request to save the first two factor setting of a user on the forced set-up page.
 */
@JsonData
public class SaveTwoFactorSettingRequest
{

  private TwoFactorSetting setting;

  private SaveTwoFactorSettingRequest()
  {
    // for json
  }

  /**
   * Return the setting to save.
   *
   * @return the setting, its data created by the provider and checked by the page
   */
  public TwoFactorSetting getSetting()
  {
    return setting;
  }

}
