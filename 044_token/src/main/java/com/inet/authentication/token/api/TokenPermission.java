package com.inet.authentication.token.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A single, selectable part of a {@link TokenPermissionGroup}.
 */
@InternalApi
public interface TokenPermission extends NamedExtension
{

    /**
     * The most useful text to describe the permission
     * @return the title
     */
    @Nonnull
    String getTitle();

    /**
     * More details information about this permission
     * @return the description
     */
    @Nonnull
    String getDescription();

    /**
     * Allowed path patterns, relative to each server context.
     *
     * @return the relative paths
     */
    @Nonnull
    List<@Nonnull String> getAllowedPaths();

    /**
     * The group of this permission. Must be the same as TokenPermissionGroup.getPermissions()
     * @return the group
     */
    @Nonnull
    TokenPermissionGroup getGroup();

    /**
     * Returns the key of this permission with the combined name of the parent group.
     *
     * @return the permission key
     */
    default @Nonnull String getPermissionKey()
    {
        // Membership is checked by extension name, ignoring case. A permission that its group does
        // not list has no valid key.
        if( !getGroup().getPermissions().parallelStream().anyMatch(
                                                                    permission -> permission.getExtensionName().equalsIgnoreCase( getExtensionName() ) ) )
        {
            throw new IllegalArgumentException( "The given Token Permission '" + getExtensionName()
                    + "' does not belong to the permission group '" + getGroup().getExtensionName() + "'." );
        }
        // For example, group "webapiuser" and permission "webapicrudusers" give
        // "webapiuser.webapicrudusers".
        return getGroup().getExtensionName() + "." + getExtensionName();
    }
}
