package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Server plugin that registers the {@link UrlCookie} filter.
 */
@PluginInfo(id = "urlcookie", group = "samples", //
        icon = "com/inet/authentication/urlcookie/cookie_48.png", //
        version = "21.10.378")
public class UrlCookieServerPlugin implements ServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // This is the plugin's only contribution, since init, restart and reset do nothing. The
        // filter is registered under the jakarta.servlet Filter type, and each call creates a new
        // UrlCookie instance.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do for this plugin
    }

}
