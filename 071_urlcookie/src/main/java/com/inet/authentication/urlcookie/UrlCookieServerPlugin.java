package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The server plugin for this project. Registers the filter.
 */
@PluginInfo(id = "urlcookie", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png", version = "23.10.402")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registers one UrlCookie instance under the servlet Filter type; this filter is all the
        // plugin adds.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * The plugin holds no state, so init, reset and restart have nothing to do.
     */
    @Override
    public void init(ServerPluginManager spm) {
        // nothing to do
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
