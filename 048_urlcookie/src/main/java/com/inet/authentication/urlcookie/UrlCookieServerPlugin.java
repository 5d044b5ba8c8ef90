package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Standard class that provides the server extensions of a plugin.
 *
 */
@PluginInfo(id = "urlcookie", version = "24.10.238", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // registers the URL cookie filter as a servlet filter extension
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * No setup is needed; this class keeps no state, and its only contribution is the filter added
     * in registerExtension.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * Left empty, like restart, since there are no fields to clear.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
