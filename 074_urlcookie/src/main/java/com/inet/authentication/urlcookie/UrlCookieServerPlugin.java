/*
 * Plugs the UrlCookie servlet filter into the server by registering it under the Filter extension
 * point; the init, reset and restart hooks have empty bodies.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The Server plugin to register the {@link UrlCookie}.
 */
@PluginInfo ( id = "urlcookie", group = "sample", version = "1.0" )
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each call creates and registers a new UrlCookie instance as a jakarta Filter.
        spm.register( Filter.class, new UrlCookie() );
    }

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
