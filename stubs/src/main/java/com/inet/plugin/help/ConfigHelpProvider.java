package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Host stand-in: a help page of the configuration.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * Creates a help page.
     * @param area the help area, e.g. "configuration"
     * @param helpId the number of the page
     * @param permissions the permissions of which a user needs one to see it; none or null for everybody
     */
    public ConfigHelpProvider( String area, int helpId, Permission... permissions ) {
        super( area, helpId, permissions );
    }
}
