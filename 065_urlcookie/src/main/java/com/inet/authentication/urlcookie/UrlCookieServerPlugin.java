package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Main Plugin class
 *
 */
@PluginInfo(id = "urlcookie", version = "26.4.321", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    /**
     * Registers the URL cookie filter.
     * @param spm the plugin manager
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registered under the Filter interface type so the plugin manager finds it as a servlet
        // filter; this one UrlCookie instance is created here and handed over for the manager to
        // hold.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * @param spm the plugin manager
     */
    @Override
    public void init(ServerPluginManager spm) {
        // no initialization required
    }

    /**
     * reset configuration for this module
     */
    @Override
    public void reset() {
        // the plugin has no configuration
    }

    /**
     * restart services of this plugin
     */
    @Override
    public void restart() {
        // not a service plugin
    }

}
