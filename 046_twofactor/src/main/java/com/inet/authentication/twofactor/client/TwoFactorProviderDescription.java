package com.inet.authentication.twofactor.client;

import com.inet.annotations.JsonData;

/**
 * Simple information about a TwoFactorProvider
 *
 */
@JsonData
public class TwoFactorProviderDescription
{
    /**
     * Fields are only set by the constructor and read through JSON serialization; the class has no
     * getters.
     */
    private String id;

    private String displayName;

    private boolean available;

    private boolean supportsMultipleSettings;

    /**
     * Private no-argument constructor; code creates instances only through the public constructor.
     */
    private TwoFactorProviderDescription()
    {
    }

    /**
     * @param id the unique extension id
     * @param displayName Name which can be shown to the user
     * @param available true if the provider is available for the current user
     * @param supportsMultipleSettings true if multiple keys are allowed
     */
    public TwoFactorProviderDescription( String id, String displayName, boolean available, boolean supportsMultipleSettings )
    {
        this.id = id;
        this.displayName = displayName;
        this.available = available;
        this.supportsMultipleSettings = supportsMultipleSettings;
    }
}
