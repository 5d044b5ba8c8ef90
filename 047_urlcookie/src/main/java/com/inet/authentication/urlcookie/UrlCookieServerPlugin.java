package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Server plugin that registers the {@link UrlCookie} servlet filter.
 */
@PluginInfo(id = "urlcookie", version = "25.4.312",
    group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

    /**
     * No setup is needed here; the filter is registered in registerExtension instead.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
        // nothing to do
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // Registered under Filter.class rather than its own class, so it is found as a servlet
        // filter.
        spm.register(Filter.class, new UrlCookie());
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

}
