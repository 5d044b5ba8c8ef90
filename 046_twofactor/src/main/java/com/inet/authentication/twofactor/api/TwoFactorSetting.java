package com.inet.authentication.twofactor.api;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A TwoFactorSetting contains data required to validate the user.
 * The data field can be created by the {@link #provider}.
 */
@JsonData
public class TwoFactorSetting {

    /**
     * The identifier of this setting. An id is required if multiple settings of the same provider
     * are supported.
     */
    public GUID id = GUID.generateNew();

    /**
     * The name of the provider used.
     */
    public String provider;

    /**
     * Based on the two factor setting the content of the data field is created by the login plugin.
     */
    public String data;

    /**
     * The displayname of this setting.
     */
    public String displayName;

}
