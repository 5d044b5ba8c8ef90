package com.inet.authentication.token.server.webapi;

import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.plugin.webapi.api.WebAPIContextInfo;
import com.inet.plugin.webapi.api.WebAPIExtension;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link TokenPermission} which allows a user to access a {@link WebAPIExtension},
 * or {@link WebAPIContextInfo}.
 */
public class WebApiPermission implements TokenPermission
{

    private String key;

    private List<String> allowedPaths;

    private TokenPermissionGroup group;

    private String title;

    /**
     * Each permission covers exactly one path; the constructor is private, so instances come only
     * from fromExtension or fromContext.
     */
    private WebApiPermission( @Nonnull TokenPermissionGroup group, @Nonnull String permissionKey,
                              @Nonnull String allowedPath, @Nonnull String permissionTitle )
    {
        this.group = group;
        this.key = permissionKey;
        // List.of gives an unmodifiable list, and a null path throws NullPointerException here.
        this.allowedPaths = List.of( allowedPath );
        this.title = permissionTitle;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        // The permission key doubles as the extension name: the extension name for extensions, the
        // context name for contexts.
        return key;
    }

    @Override
    public @Nonnull String getTitle()
    {
        return title;
    }

    @Override
    public @Nonnull String getDescription()
    {
        // The description is the localized full-access message with this permission's title filled
        // in.
        return TokenAuthenticationServerPlugin.MSG.getMsg( "webapi.permission.fullAccess", getTitle() );
    }

    @Override
    public @Nonnull List<String> getAllowedPaths()
    {
        return allowedPaths;
    }

    @Override
    public @Nonnull TokenPermissionGroup getGroup()
    {
        return group;
    }

    /**
     * Creates a new {@link WebApiPermission}, based on the information of the
     * provided {@link WebAPIExtension}.
     * 
     * @param group which is used in the {@link WebApiPermission}
     * @param webAPI which should be used as reference for the data of the {@link WebApiPermission}
     * @return a new {@link WebApiPermission} object
     */
    public static WebApiPermission fromExtension( @Nonnull final TokenPermissionGroup group,
                                                  @Nonnull final WebAPIExtension webAPI )
    {
        // The path is the core servlet path spec joined to the API name, e.g. a spec "/api" and
        // name "foo" give "/api/foo".
        return new WebApiPermission( group, webAPI.getExtensionName(), WebAPIExtension.getCoreServletPathSpac() + "/"
                                                                       + webAPI.getName(),
                                     webAPI.extensionDisplayName() );
    }

    /**
     * Creates a new {@link WebApiPermission}, based on the information of the
     * provided {@link WebAPIContextInfo}.
     * 
     * @param group which is used in the {@link WebApiPermission}
     * @param info which should be used as reference for the data of the {@link WebApiPermission}
     * @return a new {@link WebApiPermission} object
     */
    public static WebApiPermission fromContext( @Nonnull final TokenPermissionGroup group,
                                                @Nonnull final WebAPIContextInfo info )
    {
        // The context path is stored as given; case and trailing slash are normalized only when
        // WebApiPermissions checks for duplicates.
        return new WebApiPermission( group, info.getName(), info.getPath(), info.getDisplayName() );
    }

}
