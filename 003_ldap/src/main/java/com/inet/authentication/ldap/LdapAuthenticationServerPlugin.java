/*
 * Registers the LDAP plugin's parts with the server: an authentication provider and a
 * configuration structure provider in registerExtension, plus a help entry for the configuration
 * area. init, reset and restart do nothing, so the plugin holds no state of its own between calls.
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
 * Plugin for basic LDAP authentication
 */
@PluginInfo( group = "authentication", id = "authentication.ldap", flags = "optional", icon = "com/inet/authentication/ldap/structure/login_ldap_48.png" )
public class LdapAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to init
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help provider is an empty anonymous subclass of ConfigHelpProvider, added under the
        // "configuration" key and bound to the CONFIGURATION permission.
        container.add( new ConfigHelpProvider( "configuration", 9540, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The first registration supplies login. The second supplies the configuration structure
        // whose GUI values LdapAuthenticationProvider converts to and from stored settings.
        serverPluginManager.register( AuthenticationProvider.class, new LdapAuthenticationProvider() );
        serverPluginManager.register( ConfigStructureProvider.class, new LdapConfigStructureProvider() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to reset
    }

    public void restart()
    {
        // nothing to restart
    }
}
