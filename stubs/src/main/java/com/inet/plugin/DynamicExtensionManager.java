package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Host stand-in: registers extensions while the server runs (after the plugins' {@code registerExtension}),
 * in the {@link ServerPluginManager}, and tells listeners about them.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Set<Object> dynamic = Collections.newSetFromMap( new IdentityHashMap<>() );

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new LinkedHashMap<>();

    /**
     * Returns the one manager.
     * @return the instance
     */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension and calls the listeners of its type.
     * @param type the type under which it is found
     * @param extension the extension
     * @param <T> the type
     */
    public <T> void register( Class<T> type, T extension ) {
        List<Consumer<Object>> called;
        synchronized( this ) {
            dynamic.add( extension );
            called = new ArrayList<>( listeners.getOrDefault( type, List.of() ) );
        }
        ServerPluginManager.getInstance().register( type, extension );
        for( Consumer<Object> listener : called ) {
            listener.accept( extension );
        }
    }

    /**
     * Returns all extensions of a type, those of the plugins and the ones registered here.
     * @param type the type
     * @param <T> the type
     * @return the extensions
     */
    public <T> List<T> get( Class<T> type ) {
        return ServerPluginManager.getInstance().get( type );
    }

    /**
     * Returns the extensions of a type that the plugins registered, without the ones registered here.
     * @param type the type
     * @param <T> the type
     * @return the extensions
     */
    public synchronized <T> List<T> getStaticRegistered( Class<T> type ) {
        List<T> list = get( type );
        list.removeIf( dynamic::contains );
        return list;
    }

    /**
     * Adds a listener that is called with each extension of a type registered here.
     * @param type the type
     * @param listener the listener
     * @param <T> the type
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> void registerListener( Class<T> type, Consumer<T> listener ) {
        listeners.computeIfAbsent( type, key -> new ArrayList<>() ).add( (Consumer<Object>)listener );
    }
}
