package com.inet.authentication.product;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.product.structure.ProductStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin for the Login/Authentication for the product
 */
@PluginInfo(id = "authentication.product", version = "26.4.321", //
dependencies = "", //
optionalDependencies = "", //
group = "authentication", //
icon = "com/inet/authentication/product/structure/login_product_48.png")
public class ProductAuthenticationServerPlugin implements ServerPlugin
{

    /**
     * The user manager help is bound to the "userManager" permission, fetched or created by that
     * name, while the configuration help uses the predefined configuration permission.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // add the configuration help
        container.add( new ConfigHelpProvider( "configuration", 9500, Permission.CONFIGURATION )
        {

        } );
        // add the user and group manager help with user management permissions
        container.add( new HelpProviderImpl( "userandgroupsmanager", 9230,
                                             Permission.valueOfExistingOrCreate( "userManager" ) )
        {

        } );
    }

    /**
     * Registers the extensions of this plugin
     *
     * @param spm the backlink to the service manager
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Both providers are registered only when the servlet API is available; without it this
        // plugin adds neither a login method nor configuration properties.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            spm.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
            spm.register( ConfigStructureProvider.class, new ProductStructureProvider() );
        }
    }

    /**
     * Initialize the component
     *
     * @param spm the backlink to the service manager
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // init is not needed
    }

    /**
     * The plugin keeps no state of its own, so init, reset and restart have nothing to do.
     */
    @Override
    public void reset()
    {
        // reset is not needed
    }

    /**
     * nothing is needed for restart
     */
    @Override
    public void restart()
    {
        // restart is not needed
    }

}
