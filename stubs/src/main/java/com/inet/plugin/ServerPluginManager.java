package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the registry of the extensions that the loaded plugins register.
 */
public class ServerPluginManager {

    /**
     * The host runs servlets.
     */
    public static final boolean IS_SERVLET_API = true;

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    private final Set<String> loadedPlugins = new LinkedHashSet<>();

    /**
     * Returns the one plugin manager of the host.
     * @return the instance
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension under a type.
     * @param type the type under which it is found
     * @param extension the extension
     * @param <T> the type
     */
    public synchronized <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, key -> new ArrayList<>() ).add( extension );
    }

    /**
     * Returns all extensions registered under a type, in the order of registration.
     * @param type the type
     * @param <T> the type
     * @return the extensions, never null
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type ) {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * Returns the one extension registered under a type.
     * @param type the type
     * @param <T> the type
     * @return the extension
     * @throws IllegalStateException if none or several are registered
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() );
        }
        return list.get( 0 );
    }

    /**
     * Whether a plugin with this id is loaded.
     * @param pluginId the id
     * @return true if loaded
     */
    public synchronized boolean isPluginLoaded( String pluginId ) {
        return loadedPlugins.contains( pluginId );
    }

    /**
     * Runs the code if the plugin is loaded.
     * @param pluginId the id
     * @param executable the code
     */
    public void runIfPluginLoaded( String pluginId, Executable executable ) {
        if( isPluginLoaded( pluginId ) ) {
            try {
                executable.execute();
            } catch( RuntimeException e ) {
                throw e;
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        }
    }

    /**
     * Returns the id of the host's core plugin.
     * @return the id
     */
    public String getCorePluginId() {
        return "core";
    }

    /**
     * Marks a plugin as loaded; called by the host.
     * @param pluginId the id
     */
    public synchronized void setPluginLoaded( String pluginId ) {
        loadedPlugins.add( pluginId );
    }

    /**
     * Forgets all extensions and plugins; called by the host when it stops.
     */
    public synchronized void clear() {
        extensions.clear();
        loadedPlugins.clear();
    }
}
