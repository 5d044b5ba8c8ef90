package com.inet.authentication.twofactor.client.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Result of saving a two factor setting.
 */
@JsonData
public class SaveTwoFactorSettingResponse
{

  private boolean saved;

  private GUID id;

  /**
   * Creates a new result.
   *
   * @param saved true if the setting was stored
   * @param id the id of the stored setting, with which the page logs in; null if not stored
   */
  public SaveTwoFactorSettingResponse( boolean saved, GUID id )
  {
    this.saved = saved;
    this.id = id;
  }
}
