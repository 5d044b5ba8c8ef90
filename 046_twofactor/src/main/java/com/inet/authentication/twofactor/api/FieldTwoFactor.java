package com.inet.authentication.twofactor.api;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nonnull;

/**
 * The Field for a {@link TwoFactorSetting}
 */
@InternalApi
public class FieldTwoFactor extends UserField<String> {

    /**
     * instance of the field
     */
    @Nonnull
    public final static FieldTwoFactor INSTANCE = new FieldTwoFactor();

    /**
     * Private, so INSTANCE is the only field object; its key is "twofactor".
     */
    private FieldTwoFactor() {
        super("twofactor");
    }
}
