package com.inet.authentication.twofactor.client;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Description for the settings to show in UI
 *
 */
@JsonData
public class TwoFactorSettingDescription {

    /**
     * Set only by the constructor and read through JSON serialization; the class has no getters or
     * setters.
     */
    private GUID id;

    private String provider;

    private String displayName;

    /**
     * Create setting description object
     *
     * @param id the id of the setting
     * @param provider the name of the provider
     * @param displayName the name to show
     */
    public TwoFactorSettingDescription(GUID id, String provider, String displayName) {
        this.id = id;
        this.provider = provider;
        this.displayName = displayName;
    }
}
