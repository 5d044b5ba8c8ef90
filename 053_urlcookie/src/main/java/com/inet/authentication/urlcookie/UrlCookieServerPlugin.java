package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * The file shows how the plugin must be programmed to work like a normal ReportServer plugin. It registers a
 * {@link Filter servlet filter} which can be added to the servlet pipeline and works on resources before and after they are handled on
 * ReportServer side.
 */
@PluginInfo(id = "urlcookie", icon = "com/inet/authentication/urlcookie/cookie_48.png", group = "samples", version = "23.10.235")
public class UrlCookieServerPlugin implements ServerPlugin{

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Registering under Filter.class is what places UrlCookie in the servlet pipeline. The
        // plugin creates only this one instance, so any state it holds is shared by every request
        // the filter sees.
        spm.register( Filter.class, new UrlCookie() );
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // ignore the initialization
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(){
        // ignore the reset
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart(){
        // ignore the restart
    }
}
