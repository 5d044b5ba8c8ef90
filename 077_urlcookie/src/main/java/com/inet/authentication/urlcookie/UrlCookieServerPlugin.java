/*
 * Plugin entry point that contributes one UrlCookie instance as a Jakarta servlet Filter extension
 * when extensions are registered; its init, reset and restart hooks are empty, so the plugin keeps
 * no state of its own.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", 
    version = "24.10.359", 
    group = "samples", 
    icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // Each registerExtension call creates one new UrlCookie and registers it with the manager
        // under the Filter type.
        pluginManager.register( Filter.class, new UrlCookie() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager pluginManager )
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
    public void restart()
    {
    }

}
