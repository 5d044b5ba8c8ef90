/*
 * Plugs LDAP login into the server by registering a configuration help page, an authentication
 * provider and a configuration structure provider with the plugin manager. The class holds no
 * state.
 */
package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.ldap.structure.LdapConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;

/**
 * Plugin metadata: id, English and German descriptions, version, group, flags and icon path.
 */
@PluginInfo( id = "authentication.ldap", //
        description = "Authentication of users with login accounts from an LDAP server. (System Authentication)", //
        description_de = "Authentifizierung von Benutzern deren Login-Informationen aus einem LDAP Server stammen. (System Authentifizierung)", //
        version = "5.2", group = "authentication", flags = "optional", icon = "com/inet/authentication/ldap/structure/login_ldap_48.png")
public class LdapAuthenticationServerPlugin implements ServerPlugin
{
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help entry is keyed "configuration", takes the number 9540 and is tied to the
        // CONFIGURATION permission.
        container.add( new ConfigHelpProvider( "configuration", 9540, Permission.CONFIGURATION )
        {

        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each registration pairs an extension interface with a new provider instance.
        spm.register( AuthenticationProvider.class, new LdapAuthenticationProvider() );
        spm.register( ConfigStructureProvider.class, new LdapConfigStructureProvider() );
    }

    /**
     * The lifecycle hooks are empty because the plugin keeps no fields to set up or reset.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
