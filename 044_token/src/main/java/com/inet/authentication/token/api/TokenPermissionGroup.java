package com.inet.authentication.token.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of permissions.
 */
@InternalApi
public interface TokenPermissionGroup extends NamedExtension
{

    /**
     * The most useful text to describe the group
     * @return the title
     */
    @Nonnull
    String getTitle();

    /**
     * Selectable permissions that belong to this group.
     * @return the permissions of this group
     */
    @Nonnull
    List<TokenPermission> getPermissions();
}
