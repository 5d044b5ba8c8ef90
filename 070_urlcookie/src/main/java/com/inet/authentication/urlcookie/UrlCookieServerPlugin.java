package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Implementation of a server side plugin that register the {@link Filter} for the authentication.
 */
@PluginInfo(id="urlcookie", version = "24.10.284", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Registered under the Filter interface so the server applies it as a servlet filter; each
        // call adds a new instance.
        spm.register(Filter.class, new UrlCookie());
    }

    /**
     * Nothing to set up here, since the filter is created at registration.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do!
    }

    @Override
    public void reset() {
        // nothing to do!
    }

    @Override
    public void restart() {
        // nothing to do!
    }

}
