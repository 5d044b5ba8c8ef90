package com.inet.authentication.token.server;

import com.inet.authentication.AccessForbiddenException;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.TokenAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.authentication.token.server.bearer.TokenLoginData;
import com.inet.authentication.token.server.data.TokenResponseData;
import com.inet.authentication.token.server.webapi.WebApiPermissions;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.PasswordHashing;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for the persistence information of all token permissions.
 */
public class TokenManager
{

    /** instance */
    public static final TokenManager INSTANCE = new TokenManager();

    /**
     * Flushes usages still pending at shutdown. Without it, last-used times recorded since the
     * previous flush would be lost.
     */
    static
    {
        // register on the shutdown manager
        ShutdownManager.add( () -> {
            TokenManager.INSTANCE.flushLastUsed();
        } );
    }

    /**
     * Keyed by login id, so repeated uses of one token keep only the newest timestamp.
     */
    private final ConcurrentHashMap<String, PendingUsage> pendingUsages = new ConcurrentHashMap<>();

    private final List<TokenSaver> savers = new CopyOnWriteArrayList<>();

    /**
     * Lazily built caches. Once set they are never rebuilt, so extensions registered after the
     * first call are not picked up.
     */
    private List<@Nonnull TokenPermissionGroup> permissionGroups;

    private Map<String, TokenPermission> permissionsByKey;

    /**
     * Prevent instantiation
     */
    private TokenManager()
    {
    }

    /**
     * Gets the keys of all {@link AuthenticationProvider}s that can be used by this token authentication.
     *
     * @return list of keys.
     */
    public @Nonnull List<LocalizedKey> getTokenAuthenticationKeys()
    {
        List<AuthenticationProvider> tokenProviders = DynamicExtensionManager.getInstance().get( AuthenticationProvider.class );
        // Only providers that support tokens are kept.
        tokenProviders.removeIf( authenticationProvider -> !( authenticationProvider instanceof TokenAuthenticationProvider ) );

        List<LocalizedKey> availableProviders = new ArrayList<>();
        // The result follows the order of LoginManager's descriptions. The break adds each name at
        // most once.
        for( AuthenticationDescription authenticationDescription : LoginManager.getAllAuthenticationDescriptions() )
        {
            String name = authenticationDescription.getName();
            for( AuthenticationProvider tokenProvider : tokenProviders )
            {
                if( tokenProvider.name().equals( name ) )
                {
                    availableProviders.add( new LocalizedKey( name, TokenAuthenticationServerPlugin.MSG.getMsg( name + ".token" ) ) );
                    break;
                }
            }
        }
        return availableProviders;
    }

    /**
     * Create a token response object depending on the authentication type.
     *
     * @param authenticationTypeKey the authentication method
     * @param providedTokenId a specific tokenId if set (to predict the tokenId) or null to generate a new one
     * @return the created bearer token object
     */
    public TokenResponseData createTokenResponse( @Nonnull String authenticationTypeKey, @Nullable String providedTokenId )
    {
        String tokenId;
        String token;

        switch( authenticationTypeKey )
        {
            case "bearer":
                // The token starts with its id, followed by a second GUID. hashToken drops the
                // first 25 characters, so the id must take exactly that many.
                tokenId = providedTokenId != null ? providedTokenId : GUID.generateNew().toString();
                token = tokenId + GUID.generateNew();
                break;
            case "hmac":
                // HMAC yields no id and an empty token.
                tokenId = null;
                token = "";
                break;
            default:
                // InternalError is an Error, so callers that catch Exception do not catch an
                // unknown type key.
                throw new InternalError( authenticationTypeKey );
        }

        return new TokenResponseData( authenticationTypeKey, tokenId, token );
    }

    /**
     * Takes the raw bearer token, removes the tokenId at the beginning and hashes the token.
     *
     * @param token the token to hash (length = TokenId + Token)
     * @return the hashed token
     */
    public static @Nonnull String hashToken( @Nonnull String token )
    {
        // skip the first part that contains the tokenId
        return PasswordHashing.hash( token.substring( 25 ).toCharArray() );
    }

    /**
     * All permissions are grouped, they can be used to create a new token.
     *
     * @return the groups of permissions of the server
     */
    public List<@Nonnull TokenPermissionGroup> getPermissionGroups()
    {
        // The field is read once into a local. Concurrent first calls may each build the list, and
        // the last write wins.
        List<@Nonnull TokenPermissionGroup> local = this.permissionGroups;
        if( local == null )
        {
            final List<@Nonnull TokenPermissionGroup> groups =
                                                                      ServerPluginManager.getInstance()
                                                                                         .get( TokenPermissionGroup.class );
            // Web API groups are added only when that optional plugin is loaded.
            if( ServerPluginManager.getInstance().isPluginLoaded( "webapi.core" ) )
            {
                groups.addAll( WebApiPermissions.getInstance().getPermissionGroups() );
            }

            // Unmodifiable so callers cannot alter the shared cache.
            local = Collections.unmodifiableList( groups );
            this.permissionGroups = local;
        }
        return local;
    }

    /**
     * Finds a permission by its key.
     *
     * @param permissionKey the key to identify the permission, generated by {@link TokenPermission#getPermissionKey()}
     * @return the permission or null, if not present
     */
    public @Nullable TokenPermission findPermission( String permissionKey )
    {
        Map<String, TokenPermission> map = this.permissionsByKey;
        if( map == null )
        {
            final Map<String, TokenPermission> localPermissionsByKey = new HashMap<>();
            for( TokenPermissionGroup tokenPermissionGroup : getPermissionGroups() )
            {
                for( TokenPermission tokenPermission : tokenPermissionGroup.getPermissions() )
                {
                    // getPermissionKey throws if a group does not list its own permission, so one
                    // inconsistent extension makes every lookup fail. On duplicate keys the later
                    // permission wins.
                    localPermissionsByKey.put( tokenPermission.getPermissionKey(), tokenPermission );
                }
            }
            map = localPermissionsByKey;
            this.permissionsByKey = map;
        }
        return map.get( permissionKey );
    }

    /**
     * Create a login processor that ensures that only the allowed paths of the permissions can be accessed.
     * @param loginData the stored data of the token with its permissions
     * @param path the requested path
     * @param tokenId the token id
     * @param accountId the accountID of the token to get the user account
     * @param loginSource the loginsource to get the user account
     * @return the login processor or null if the user is not allowed to login
     */
    public @Nullable LoginProcessor createLoginProcessor( @Nonnull TokenLoginData loginData,
                                                          @Nonnull String path,
                                                          @Nonnull String tokenId, @Nonnull GUID accountId,
                                                          @Nonnull String loginSource )
    {
        // The first allowed path that matches grants access. Keys that no longer resolve, such as
        // those of removed extensions, are skipped.
        for( String permissionKey : loginData.getPermissions() )
        {
            TokenPermission permission = findPermission( permissionKey );
            if( permission != null )
            {
                for( String allowedPath : permission.getAllowedPaths() )
                {
                    if( isPathAllowed( path, allowedPath ) )
                    {
                        rememberLogin( loginSource, tokenId );
                        return UserManager.getInstance().getNonSessionLoginProcessor( accountId, tokenId, loginSource );
                    }
                }
            }
        }
        // The generic api path is accepted even with no matching permission. Its processor is not
        // bound to the token id or login source.
        if( "/api".equals( path ) || "/api/".equals( path ) )
        {
            // the generic api path is allowed for every token
            rememberLogin( loginSource, tokenId );
            return UserManager.getInstance().getNonSessionLoginProcessor( accountId );
        }
        else
        {
            // Set an exception to present a useful message to the user.
            HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
            if( httpServletRequest != null )
            {
                // The message can be attached only when SessionStore holds the current request.
                httpServletRequest.setAttribute( "Login.Exception", new AccessForbiddenException() );
            }
            return null;
        }
    }

    /**
     * Checks whether a request path is allowed by an allowed path.
     *
     * @param requestPath the path received by the HTTP request
     * @param allowedPath the allowed path configured for the token permission
     * @return true if the request path equals the allowed path or is located below it
     */
    static boolean isPathAllowed( @Nonnull String requestPath, @Nonnull String allowedPath )
    {
        String normalizedAllowedPath = allowedPath;
        // One trailing slash is dropped, e.g. "/api/x/" becomes "/api/x". That matches "/api/x"
        // and "/api/x/y" but not "/api/xy".
        if( normalizedAllowedPath.length() > 1 && normalizedAllowedPath.endsWith( "/" ) )
        {
            normalizedAllowedPath = normalizedAllowedPath.substring( 0, normalizedAllowedPath.length() - 1 );
        }

        // Appending "/" stops a match on sibling names that merely share the prefix.
        return requestPath.equals( normalizedAllowedPath ) || requestPath.startsWith( normalizedAllowedPath + "/" );
    }

    /**
     * Stores a successful bearer token use without blocking the request path. Multiple updates for the same login setting
     * are coalesced until the next flush writes the newest timestamp.
     *
     * @param loginSource the login source of the token
     * @param loginId the login id of the bearer token
     */
    public void rememberLogin( String loginSource, String loginId )
    {
        // Only a map update, so the request path does no persistence I/O.
        pendingUsages.put( loginId, new PendingUsage( loginSource, System.currentTimeMillis() ) );
    }

    /**
     * Writes pending bearer token usages to their login settings.
     *
     * @return true if at least one pending bearer token usage was processed
     */
    public boolean flushLastUsed()
    {
        if( pendingUsages.isEmpty() )
        {
            return false;
        }

        Json json = new Json();
        for( Iterator<Map.Entry<String, PendingUsage>> iterator = pendingUsages.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry<String, PendingUsage> pendingUsageEntry = iterator.next();
            // The entry is removed before it is written. A failed write is not queued again. A
            // newer use of the same token arriving meanwhile stays for the next flush.
            iterator.remove();
            String loginId = pendingUsageEntry.getKey();
            PendingUsage pendingUsage = pendingUsageEntry.getValue();
            UserManager manager = UserManager.getInstance();
            UserAccount activeUserAccount = manager.findActiveUserAccount( pendingUsage.loginSource, loginId );
            // Usages of tokens that no longer belong to an active account are dropped.
            if( activeUserAccount == null )
            {
                continue;
            }

            List<LoginSettings> loginSettings = activeUserAccount.getLoginSettings();
            for( LoginSettings setting : loginSettings )
            {
                // The login source must match exactly, while the login id is compared ignoring
                // case.
                if( pendingUsage.loginSource.equals( setting.getLoginSource() ) && loginId.equalsIgnoreCase( setting.getLoginID() ) )
                {
                    String additionalData = setting.getAdditionalData();
                    String displayName = setting.getDisplayName();
                    TokenLoginData loginData = json.fromJson( additionalData, TokenLoginData.class );
                    // Additional data that parses to null throws here, ending the flush and
                    // leaving the remaining entries pending.
                    Objects.requireNonNull( loginData ).setLastUsed( pendingUsage.lastUsed );
                    additionalData = json.toJson( loginData );
                    LoginSettings updatedLoginSettings = new LoginSettings( pendingUsage.loginSource, loginId, additionalData,
                                                                            displayName );
                    // The old setting is replaced by the updated one, so the display name is kept.
                    manager.updateLoginSettings( activeUserAccount.getID(), Arrays.asList( updatedLoginSettings ),
                                                 Arrays.asList( setting ), false );
                    break;
                }
            }

        }
        return true;
    }

    private static class PendingUsage
    {

        private final String loginSource;

        private final long lastUsed;

        public PendingUsage( String loginSource, long lastUsed )
        {
            this.loginSource = loginSource;
            this.lastUsed = lastUsed;
        }
    }

    /**
     * Registers a saver that is called by {@link #saveAll()}.
     *
     * @param tokenSaver the saver, must not be null
     */
    public void addSaver( @Nonnull TokenSaver tokenSaver )
    {
        // Null is rejected at registration, so saveAll needs no check.
        savers.add( Objects.requireNonNull( tokenSaver ) );
    }

    /**
     * Calls all registered savers.
     */
    public void saveAll()
    {
        // The copy-on-write list iterates a snapshot, so savers added during the loop are not
        // called this round. An exception from one saver skips the rest.
        for( TokenSaver saver : savers )
        {
            saver.save();
        }
    }

}
