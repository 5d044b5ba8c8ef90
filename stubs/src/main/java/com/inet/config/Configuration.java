package com.inet.config;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the configuration of the server. Its values come from the start-up file; values that
 * are applied later (through the configuration endpoint) are kept in memory and take precedence.
 */
public class Configuration {

    private final Properties startup;

    private final Map<String, String> applied = new ConcurrentHashMap<>();

    /**
     * Creates a configuration over the values of a start-up file.
     * @param startup the start-up values, not changed by this configuration
     */
    public Configuration( Properties startup ) {
        this.startup = startup;
    }

    /**
     * Returns the value of a key: the applied value if there is one, otherwise the one of the start-up file.
     * @param key the key
     * @return the value or null if not set
     */
    public String get( String key ) {
        String value = applied.get( key );
        return value != null ? value : startup.getProperty( key );
    }

    /**
     * Sets the value of a key in memory.
     * @param key the key
     * @param value the value; null sets the empty value
     */
    public void put( String key, String value ) {
        applied.put( key, value == null ? "" : value );
    }

    /**
     * Returns all values: those of the start-up file with the applied ones over them.
     * @return a copy of the values
     */
    public Properties getProperties() {
        Properties all = new Properties();
        all.putAll( startup );
        all.putAll( applied );
        return all;
    }
}
