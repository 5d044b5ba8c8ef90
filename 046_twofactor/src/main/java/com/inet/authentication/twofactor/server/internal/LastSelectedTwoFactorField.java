package com.inet.authentication.twofactor.server.internal;

import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nonnull;

/**
 * Stores the two-factor authentication method the user selected last. Changes of this value are not logged.
 */
public class LastSelectedTwoFactorField extends UserField<String>
{
    @Nonnull
    public static final LastSelectedTwoFactorField INSTANCE = new LastSelectedTwoFactorField();

    private LastSelectedTwoFactorField()
    {
        super( "twofactor.lastselected" );
    }

    @Override
    public boolean isValueChangeLoggable()
    {
        return false;
    }
}
