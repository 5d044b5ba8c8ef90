package com.inet.authentication.token.server.webapi;

import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This represents a group of all {@link WebApiPermission WebApiPermissions}. 
 */
public class WebApiPermissionGroup implements TokenPermissionGroup
{

    /**
     * getPermissions hands out this list itself, so WebApiPermissions sorts the group's own list
     * in place.
     */
    private List<TokenPermission> permissions = new ArrayList<>();

    @Override
    public @Nonnull String getExtensionName()
    {
        // A fixed key identifying this group, independent of the localized title.
        return "webapi";
    }

    @Override
    public @Nonnull String getTitle()
    {
        return TokenAuthenticationServerPlugin.MSG.getMsg( "webapi.permission.group.title" );
    }

    @Override
    public @Nonnull List<TokenPermission> getPermissions()
    {
        return permissions;
    }

    /**
     * Adds the provided {@link TokenPermission} to the group
     * 
     * @param permission which should be added to the group
     */
    public void addPermission( TokenPermission permission )
    {
        permissions.add( permission );
    }

}
