package com.inet.authentication.token.server.webapi;

import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIContextInfo;
import com.inet.plugin.webapi.api.WebAPIContexts;
import com.inet.plugin.webapi.api.WebAPIExtension;

import java.text.Collator;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Contains the {@link TokenPermissionGroup}s and {@link TokenPermission}s for
 * the webapis.
 */
public class WebApiPermissions
{

    private static WebApiPermissions instance;

    /**
     * @return the singleton object of this class
     */
    public static WebApiPermissions getInstance()
    {
        if( instance == null )
        {
            instance = new WebApiPermissions();
        }
        return instance;
    }

    /**
     * Creates a {@link TokenPermissionGroup} object with a {@link TokenPermission}
     * for each {@link WebAPIExtension} and {@link WebAPIContextInfo}. This should be used for putting the
     * permissions into the token.
     * 
     * @return a list with a {@link TokenPermissionGroup} object
     */
    public List<? extends TokenPermissionGroup> getPermissionGroups()
    {
        return createPermissionGroups( ServerPluginManager.getInstance().get( WebAPIExtension.class ),
                                       WebAPIContexts.getAnnotationContexts() );
    }

    /**
     * Extensions are processed before contexts, so when both resolve to the same normalized path,
     * the extension's permission is kept and the context is dropped.
     */
    List<? extends TokenPermissionGroup> createPermissionGroups( @Nonnull List<WebAPIExtension> webAPIs,
                                                                 @Nonnull List<WebAPIContextInfo> webAPIContexts )
    {
        WebApiPermissionGroup permissionGroup = new WebApiPermissionGroup();

        Set<String> usedPaths = new HashSet<>();
        for( WebAPIExtension webAPI : webAPIs )
        {
            // fromExtension always builds exactly one allowed path, so the first entry is the
            // whole path used for de-duplication.
            WebApiPermission permission = WebApiPermission.fromExtension( permissionGroup, webAPI );
            // only add if the path was not already added
            if( usedPaths.add( normalizePath( permission.getAllowedPaths().get( 0 ) ) ) )
            {
                permissionGroup.addPermission( permission );
            }
        }

        for( WebAPIContextInfo webAPIContext : webAPIContexts )
        {
            // only add if the path was not already added
            if( usedPaths.add( normalizePath( webAPIContext.getPath() ) ) )
            {
                permissionGroup.addPermission( WebApiPermission.fromContext( permissionGroup, webAPIContext ) );
            }
        }

        // Sorting happens after both loops, so the result order never depends on whether a
        // permission came from an extension or a context.
        sortPermissions( permissionGroup.getPermissions() );

        // An empty list rather than a group with no permissions; otherwise a single group.
        return !permissionGroup.getPermissions().isEmpty() ? List.of( permissionGroup ) : Collections.emptyList();
    }

    private static void sortPermissions( @Nonnull final List<TokenPermission> permissions )
    {
        // The collator follows the locale of the current request thread, so titles sort in the
        // requesting user's language.
        final Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

        permissions.sort(
                          ( p1, p2 ) -> {
                              int i = collator.compare( p1.getTitle(), p2.getTitle() );
                              // Equal titles fall back to the key, ignoring case, so the order
                              // stays stable.
                              return i != 0 ? i : p1.getPermissionKey().compareToIgnoreCase( p2.getPermissionKey() );
                          } );
    }
    
    /**
     * Example: "/API/Foo/" becomes "/api/foo". Only one trailing slash is removed, so "/a//"
     * becomes "/a/" and "/" becomes "".
     */
    private static String normalizePath(@Nonnull String path){
        // remove trailing slash
        if( path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }
        
        // lower case, so that paths which differ only in case are treated as equal
        return path.toLowerCase( Locale.ROOT );
    }
}
