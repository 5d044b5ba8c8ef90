/*
 * Declares a server plugin whose only work is registering a UrlCookie object as a servlet Filter
 * extension; its init, reset and restart hooks are left empty.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", version = "25.10.314", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // The manager receives the instance keyed by the Filter interface, so it is looked up as a
        // Filter.
        serverPluginManager.register(Filter.class, new UrlCookie());
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
