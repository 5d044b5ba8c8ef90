package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Sample plugin, which registers the UrlCookie servlet filter.
 */
@PluginInfo(
               id = "urlcookie",
               group = "samples",
               version = "23.10.422",
               icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension(ServerPluginManager spm)
    {

        // Creates a new UrlCookie instance on each call and registers it under the jakarta.servlet
        // Filter type.
        spm.register(Filter.class, new UrlCookie());
    }


    /**
     * Nothing to initialise here; the filter is registered in registerExtension.
     */
    @Override
    public void init(ServerPluginManager pluginManager)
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
