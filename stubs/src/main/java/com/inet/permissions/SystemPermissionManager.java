package com.inet.permissions;

/**
 * Host stand-in: the registry of the permissions that plugins add.
 */
public class SystemPermissionManager
{

    /**
     * Adds a permission.
     * @param key the key
     * @param group the group the permission is shown in
     * @param parent the key of the permission it depends on, may be null
     * @param priority the order within the group
     * @param isDefault whether administrators have it by default
     * @param plugin the class of the plugin that adds it
     * @return the permission
     */
    public static Permission add( String key, String group, String parent, int priority, boolean isDefault, Class<?> plugin )
    {
        return Permission.valueOfExistingOrCreate( key );
    }
}
