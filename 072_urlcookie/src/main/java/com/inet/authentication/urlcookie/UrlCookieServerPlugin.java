package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Registers the UrlCookie filter as a server side extension.
 * <p>
 * @see UrlCookie
 */
@PluginInfo(
    id = "urlcookie",
    group = "samples",
    icon = "com/inet/authentication/urlcookie/cookie_48.png",
    version = "23.10.295")
public class UrlCookieServerPlugin implements ServerPlugin
{

    /**
     * Creates the filter and registers it via plugin manager.
     *
     * @see com.inet.authentication.urlcookie.UrlCookie
     * @see jakarta.servlet.Filter
     * @param spm {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The filter is registered under the jakarta.servlet.Filter interface rather than its own
        // class, so the plugin manager treats it as a servlet filter. Each call to this method
        // creates one new UrlCookie instance.
        spm.register( Filter.class, new UrlCookie() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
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
