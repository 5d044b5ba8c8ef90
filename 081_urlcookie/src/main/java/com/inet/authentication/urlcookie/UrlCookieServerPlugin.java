package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Plugin to authenticate using a URL
 *
 */
@PluginInfo(id = "urlcookie",
        version = "25.10.217",
        group = "samples",
        icon="com/inet/authentication/urlcookie/cookie_48.png"
)
public class UrlCookieServerPlugin implements ServerPlugin
{

    /** {@inheritDoc} */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registered as a servlet Filter extension. Because init, reset and restart do nothing,
        // this single instance is all the plugin contributes, and this class never replaces it.
        spm.register( Filter.class, new UrlCookie() );
    }

    /** {@inheritDoc} */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void restart()
    {
        // nothing to do
    }

}
