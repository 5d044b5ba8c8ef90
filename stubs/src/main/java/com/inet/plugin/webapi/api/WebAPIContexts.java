package com.inet.plugin.webapi.api;

import java.util.List;

import com.inet.plugin.ServerPluginManager;

/**
 * Host stand-in: the contexts of the web API that the plugins declare (registered as
 * {@link WebAPIContextInfo}).
 */
public class WebAPIContexts {

    /**
     * Returns the declared contexts.
     * @return the contexts
     */
    public static List<WebAPIContextInfo> getAnnotationContexts() {
        return ServerPluginManager.getInstance().get( WebAPIContextInfo.class );
    }
}
