/*
 * Plugs a servlet filter into the server's plugin system: on registration it contributes a
 * UrlCookie instance as a jakarta.servlet.Filter extension, while the init, reset and restart
 * lifecycle hooks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

@PluginInfo(id = "urlcookie", 
            group = "samples", 
            icon = "com/inet/authentication/urlcookie/cookie_48.png",
            version = "22.10.584")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // One UrlCookie instance is created per call and registered under the Filter interface,
        // the type key the manager files it under.
        spm.register( Filter.class, new UrlCookie() );
    }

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
