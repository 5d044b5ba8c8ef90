package com.inet.config.structure.model;

import java.util.Objects;

/**
 * Host stand-in: a group of properties within a category of the configuration.
 */
public class ConfigPropertyGroup {

    private final int position;

    private final String key;

    /**
     * Creates a property group.
     * @param position the position within its category
     * @param key the key
     */
    public ConfigPropertyGroup( int position, String key ) {
        this.position = position;
        this.key = key;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the position within its category.
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigPropertyGroup && Objects.equals( key, ( (ConfigPropertyGroup)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }
}
