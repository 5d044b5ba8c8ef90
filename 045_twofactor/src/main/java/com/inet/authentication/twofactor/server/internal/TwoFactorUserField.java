package com.inet.authentication.twofactor.server.internal;

import com.inet.usersandgroups.api.UserField;

/**
 * UserField for the TwoFactor settings
 */
public class TwoFactorUserField
    extends UserField<String>
{

    /**
     * The twofactor data field.
     */
    public static final TwoFactorUserField TWO_FACTOR = new TwoFactorUserField();

    /**
     * The constructor is private so TWO_FACTOR stays the only instance. The field holds the user's
     * settings as a JSON list.
     */
    private TwoFactorUserField()
    {
        super( "twofactor" );
    }
}
