package com.inet.plugin;

/**
 * Host stand-in: the container that collects the help pages of the plugins.
 */
public class HelpProviderContainer {
}
