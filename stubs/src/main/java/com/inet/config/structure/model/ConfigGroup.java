package com.inet.config.structure.model;

import java.util.Objects;

/**
 * Host stand-in: a group of categories in the configuration, the top level of its structure.
 */
public class ConfigGroup {

    private final int position;

    private final String key;

    private final String displayName;

    /**
     * Creates a group.
     * @param position the position among the groups
     * @param key the key
     * @param displayName the text shown
     */
    public ConfigGroup( int position, String key, String displayName ) {
        this.position = position;
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the position among the groups.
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
        return obj instanceof ConfigGroup && Objects.equals( key, ( (ConfigGroup)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }
}
