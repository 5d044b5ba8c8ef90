package com.inet.authentication.twofactor.server.internal;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Model for 2fa settings data
 */
@JsonData
public class TwoFactorSetting {

    /**
     * Each instance gets a freshly generated id at construction, including via the no-args
     * constructor.
     */
    public GUID id = GUID.generateNew();
    public String provider;
    public String data;
    public String displayName;

    /**
     * No-args constructor for external instantiation (e.g., via JsonData)
     */
    public TwoFactorSetting() {

    }
}
