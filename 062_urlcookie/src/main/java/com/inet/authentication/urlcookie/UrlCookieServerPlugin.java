/*
 * Declares the url-cookie sample plugin, whose only contribution is a UrlCookie servlet filter
 * registered with the plugin manager; the lifecycle hooks init, reset and restart do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Definition of the url-cookie Plugin
 */
@PluginInfo(id = "urlcookie",
    group = "samples",
    icon = "com/inet/authentication/urlcookie/cookie_48.png",
    version = "23.4.218")
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One UrlCookie instance is created per call and registered under the servlet Filter
        // extension type.
        spm.register( Filter.class, new UrlCookie() );
    }

    /**
     * Empty because all work happens in registerExtension, so no later setup is performed.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * Holds no state, so reset and restart have nothing to clear.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
