/*
 * Plugs the UrlCookie filter into the server: registerExtension hands one new instance to the
 * plugin manager under the servlet Filter type, while the init, reset and restart hooks do
 * nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Sample plugin that registers the {@link UrlCookie} servlet filter.
 */
@PluginInfo(id="urlcookie", version = "25.10.233", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registering under Filter.class files the object as a servlet filter, and each call
        // creates a fresh UrlCookie instance.
        spm.register( Filter.class, new UrlCookie() );
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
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
