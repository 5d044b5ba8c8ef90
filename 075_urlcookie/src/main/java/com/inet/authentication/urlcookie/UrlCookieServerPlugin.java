/*
 * Adds a UrlCookie servlet filter to the server: registerExtension registers one new instance
 * under the Filter type, while init, reset and restart do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Server plugin which register the {@link UrlCookie}.
 *
 */
@PluginInfo(id = "urlcookie", version = "25.4.242", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Keying the registration on Filter.class makes it a servlet filter, and each call creates
        // a separate instance.
        spm.register( Filter.class, new UrlCookie() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // ignore
    }

    @Override
    public void reset()
    {
        // ignore
    }

    @Override
    public void restart()
    {
        // ignore
    }

}
