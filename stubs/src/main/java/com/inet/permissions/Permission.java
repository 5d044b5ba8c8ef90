package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: a permission of user accounts, named by a key.
 */
public final class Permission
{

    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    /**
     * The permission to change the configuration.
     */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String key;

    private Permission( String key )
    {
        this.key = key;
    }

    /**
     * Returns the permission of a key, created on first use.
     * @param key the key
     * @return the permission
     */
    public static Permission valueOfExistingOrCreate( String key )
    {
        return ALL.computeIfAbsent( key, Permission::new );
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return key;
    }
}
