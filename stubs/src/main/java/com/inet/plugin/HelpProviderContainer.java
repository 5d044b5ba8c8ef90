package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Host stand-in: the container that collects the help pages of the plugins.
 */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds a help page.
     * @param provider the page
     * @param keys the keys (e.g. permission or extension keys) the page belongs to
     */
    public synchronized void add( HelpProviderImpl provider, String... keys ) {
        providers.add( provider );
    }
}
