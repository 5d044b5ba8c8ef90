package com.inet.config.structure.model;

import java.util.Objects;

/**
 * Host stand-in: a category of the configuration, one page of settings within a group.
 */
public class ConfigCategory {

    private final int position;

    private final String key;

    private final String displayName;

    private final String path;

    /**
     * Creates a category.
     * @param position the position within its group
     * @param key the key
     * @param displayName the text shown
     * @param path the name of the category's page in addresses
     */
    public ConfigCategory( int position, String key, String displayName, String path ) {
        this.position = position;
        this.key = key;
        this.displayName = displayName;
        this.path = path;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the position within its group.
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
        return obj instanceof ConfigCategory && Objects.equals( key, ( (ConfigCategory)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }
}
