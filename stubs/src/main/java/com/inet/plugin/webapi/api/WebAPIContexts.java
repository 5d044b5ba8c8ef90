package com.inet.plugin.webapi.api;

import java.util.List;

import com.inet.plugin.ServerPluginManager;
import com.inet.standin.Host;

/**
 * Host stand-in: the contexts of the web API that the plugins declare (registered as
 * {@link WebAPIContextInfo}).
 */
public class WebAPIContexts {

    /**
     * Returns the declared contexts: the registered ones, then those of the start-up key {@code webapi.contexts}
     * ({@code <name>:<path>}, separated by commas), which stand for web APIs of plugins that are not loaded here.
     * @return the contexts
     */
    public static List<WebAPIContextInfo> getAnnotationContexts() {
        List<WebAPIContextInfo> contexts = ServerPluginManager.getInstance().get( WebAPIContextInfo.class );
        Host host = Host.current();
        for( String context : host == null ? new String[0] : host.getSettings().getProperty( "webapi.contexts", "" ).split( "[,;\\s]+" ) ) {
            int colon = context.indexOf( ':' );
            if( colon > 0 ) {
                contexts.add( new WebAPIContextInfo( context.substring( 0, colon ), context.substring( colon + 1 ), context.substring( 0, colon ) ) );
            }
        }
        return contexts;
    }
}
