package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;

/**
 * Host stand-in: a panel of fields on the users-and-groups page.
 */
public abstract class FieldPanelDefinition
{

    private final Type type;

    private final String accountType;

    private final String key;

    private final int priority;

    /**
     * Creates the panel.
     * @param type what the panel shows
     * @param accountType the name of the account type it is shown for
     * @param key the key of the panel; fields with this category are on it
     * @param priority the order of the panels
     */
    protected FieldPanelDefinition( Type type, String accountType, String key, int priority )
    {
        this.type = type;
        this.accountType = accountType;
        this.key = key;
        this.priority = priority;
    }

    /**
     * Returns what the panel shows.
     * @return the type
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Returns the name of the account type the panel is shown for.
     * @return the account type
     */
    public String getAccountType()
    {
        return accountType;
    }

    /**
     * Returns the key of the panel.
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the order of the panel.
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Returns the title of the panel.
     * @return the title
     */
    public abstract String getDisplayName();

    /**
     * Returns the text shown when the panel has no values.
     * @return the text or null
     */
    public String getEmptyHint()
    {
        return null;
    }

    /**
     * Whether the panel is shown at all.
     * @return true if shown
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Returns the permission level needed to see the panel (0: own data).
     * @param isEditingOwnData whether the user looks at his own account
     * @return the level
     */
    public int getRequiredPermissionForViewing( boolean isEditingOwnData )
    {
        return 0;
    }

    /**
     * Returns the permission level needed to change the values of the panel (0: own data).
     * @param isEditingOwnData whether the user changes his own account
     * @return the level
     */
    public int getRequiredPermissionForEditing( boolean isEditingOwnData )
    {
        return 0;
    }
}
