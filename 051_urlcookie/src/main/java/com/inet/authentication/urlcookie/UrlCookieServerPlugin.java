/*
 * Registers one UrlCookie instance with the plugin manager as a servlet Filter extension; the
 * remaining lifecycle callbacks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Plugin to load the UrlCookie filter.
 */
@PluginInfo(id = "urlcookie", version = "26.10.216", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The instance is registered under the Filter type, so lookups for filters find it.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * Empty because registerExtension already does the only setup.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
