/*
 * Registers one servlet filter as this plugin's only extension; init, reset and restart keep no
 * state and do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Sample server plugin to handle single sign on with the help of special cookies.
 */
@PluginInfo(id = "urlcookie", version = "25.4.200", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One UrlCookie instance is made per registration and registered under the Filter type, so
        // the manager installs it as a servlet filter.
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
