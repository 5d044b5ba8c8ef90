/*
 * Registers the LDAP login plugin with the server. registerExtension hands the plugin manager one
 * authentication provider and one configuration page definition, and registerHelp adds a
 * configuration help entry. init, reset and restart do nothing, so the plugin keeps no state
 * between these calls.
 */
package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.ldap.structure.LdapStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

@PluginInfo( id = "authentication.ldap", //
             description = "Authentication of users with login accounts from an LDAP server.",
             description_de = "Authentifizierung von Benutzern deren Login-Informationen aus einem LDAP Server stammen.",
             version = "4.1", //
             group = "authentication", //
             flags = "optional", //
             icon = "com/inet/authentication/ldap/structure/login_ldap_48.png")
public class LdapAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        // The help entry is filed under "configuration" and restricted to
        // Permission.CONFIGURATION, and the anonymous subclass body adds nothing.
        helpContainer.add( new ConfigHelpProvider( "configuration", 9540, Permission.CONFIGURATION )
        {
            // See ConfigHelpProvider
        }, "configuration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The provider has no fields and reads its settings on each call, so one shared instance
        // serves every login.
        spm.register( AuthenticationProvider.class, new LdapAuthenticationProvider() );

        // register configuration page definition
        spm.register( ConfigStructureProvider.class, new LdapStructureProvider() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
