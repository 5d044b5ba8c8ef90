package com.inet.authentication.twofactor.server.internal;

import com.inet.usersandgroups.api.UserField;

/**
 * The LastSelected-field used for the two-factor-authentication. It will hold the last selected two factor provider id
 * for the ui.
 */
public class LastSelectedUserField
    extends UserField<String>
{

    /**
     * The stored last selected two-factor provider
     */
    public static final LastSelectedUserField LAST_SELECTED = new LastSelectedUserField();

    /**
     * The constructor is private so LAST_SELECTED stays the only instance.
     */
    private LastSelectedUserField()
    {
        super( "twofactor.lastselected" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValueChangeLoggable()
    {
        // Changes of the last selected provider are not written to the value-change log.
        return false;
    }
}
