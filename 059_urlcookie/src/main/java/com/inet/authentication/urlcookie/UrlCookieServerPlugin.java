/*
 * Plugin entry point that puts a UrlCookie servlet filter into the server; init, reset and restart
 * do nothing, so registering extensions is its only work.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The ServerPlugin
 *
 */
@PluginInfo(id = "urlcookie", version = "26.4.238", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager spm ) {

    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The filter is registered under the Filter interface, and each call creates a new
        // instance.
        spm.register( Filter.class, new UrlCookie() );
    }

    @Override
    public void reset() {
        // nothing to do
    }
    
    @Override
    public void restart() {
        // nothing to do
    }
}
