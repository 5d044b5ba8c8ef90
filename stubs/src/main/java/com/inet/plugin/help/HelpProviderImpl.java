package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Host stand-in: a help page that a plugin adds to a help area of the host. Plugins create an anonymous
 * subclass, so the page belongs to their package.
 */
public abstract class HelpProviderImpl {

    private final String area;

    private final int helpId;

    private final Permission[] permissions;

    /**
     * Creates a help page.
     * @param area the help area, e.g. "configuration" or "usersandgroups"
     * @param helpId the number of the page
     * @param permissions the permissions of which a user needs one to see it; none or null for everybody
     */
    public HelpProviderImpl( String area, int helpId, Permission... permissions ) {
        this.area = area;
        this.helpId = helpId;
        this.permissions = permissions;
    }

    /**
     * Returns the permissions of which a user needs one to see the page.
     * @return the permissions; null or empty for everybody
     */
    public Permission[] getPermissions() {
        return permissions;
    }
}
