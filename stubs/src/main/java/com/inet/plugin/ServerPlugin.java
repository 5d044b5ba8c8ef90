package com.inet.plugin;

/**
 * Host stand-in: the entry point of a plugin. The host calls {@link #init(ServerPluginManager)},
 * {@link #registerHelp(HelpProviderContainer)} and {@link #registerExtension(ServerPluginManager)} on start,
 * {@link #reset()} on shutdown.
 */
public interface ServerPlugin {

    /**
     * Called once the plugin is loaded.
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Registers the extensions of this plugin.
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called on shutdown of the server.
     */
    void reset();

    /**
     * Restarts the plugin at runtime.
     */
    void restart();

    /**
     * Registers the help pages of this plugin.
     * @param container the help container
     */
    default void registerHelp( HelpProviderContainer container ) {
        // no help
    }
}
