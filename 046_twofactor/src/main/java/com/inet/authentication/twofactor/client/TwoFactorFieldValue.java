package com.inet.authentication.twofactor.client;

import com.inet.annotations.JsonData;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.List;

/**
 * Value of the {@link TwoFactorFieldDefinition}
 */
@JsonData
public class TwoFactorFieldValue extends FieldValue {

    /**
     * Sent to the client next to the settings, which reach the superclass only as JSON text.
     */
    private List<TwoFactorProviderDescription> availableProviders;

    /**
     * Create a new instance
     *
     * @param availableProviders All available providers
     * @param settings All settings
     */
    public TwoFactorFieldValue(List<TwoFactorProviderDescription> availableProviders,
            List<TwoFactorSetting> settings) {
        // Settings are serialized here. For example, an empty list becomes "[]".
        super(new Json().toJson(settings));
        this.availableProviders = availableProviders;
    }
}
