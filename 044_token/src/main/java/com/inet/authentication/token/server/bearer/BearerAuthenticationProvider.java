/*
 * Turns a Bearer Authorization header into a login processor for a token stored in a user
 * account's login settings. createLoginProcessor splits the header into a token name and a secret,
 * finds the active account using that name, and checks the account's token permission and the
 * request path. It then compares the secret with the stored hash of each matching login setting. A
 * static cache shared by all instances maps each full header to the hash it last matched; failed
 * lookups drop the header from it.
 */
package com.inet.authentication.token.server.bearer;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.TokenAuthenticationProvider;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.server.TokenManager;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.PasswordHashing;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login provider for a bearer token.
 * 
 */
public class BearerAuthenticationProvider implements ActiveAuthenticationProvider, AuthenticationProvider, TokenAuthenticationProvider {

    /**
     * Holds the hash so that we do not have to ask the search engine every time.
     * The key is the Authorization header, the value is the hash from the loginData.
     */
    private static final MemoryStoreMap<String, String> cache = new MemoryStoreMap<>(60, true);
    static {
        // Each time this listener is notified about AuthenticationProvider extensions, it empties
        // the whole hash cache, whatever was added.
        DynamicExtensionManager.getInstance().registerListener(AuthenticationProvider.class, added -> {
            cache.clear();
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String name() {
        return "bearer";
    }

    /**
     * {@inheritDoc}
     */
    public int getPriority() {
        return 10000;
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull LoginProcessor create(AuthenticationDescription desc) {
        // Logins go only through createLoginProcessor, so this variant always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public LoginProcessor createLoginProcessor(AuthenticationDescription authenticationDescription,
                                               @Nullable String authorization,
                                               HttpServletRequest servletRequest,
                                               boolean logEvents) {
        if (authorization == null) {
            return null;
        }
        // The prefix has 7 characters and the name 25, so a header needs at least 41 characters,
        // which leaves a secret of at least 9; a 40-character Bearer header is rejected here.
        if (!authorization.startsWith("Bearer ") || authorization.length() <= 40) {
            // If the Authorization header has a different format,
            // we can ignore it since this must be a different authentication.
            cache.remove(authorization);
            return null;
        }

        // The first 25 chars after the prefix are the token name, the rest is the token itself.
        int prefixLength = "Bearer ".length() + 25;
        // The name is characters 7 to 31 of the header, and the secret starts at index 32.
        String tokenName = authorization.substring("Bearer ".length(), prefixLength);

        UserManager userManager = UserManager.getInstance();
        UserAccount account = userManager.findActiveUserAccount(name(), tokenName);
        // No active account uses this token name, so any cached hash for the header is dropped.
        if (account == null) {
            cache.remove(authorization);
            return null;
        }
        // The account must hold the token authentication permission before any secret is compared.
        if (!SystemPermissionChecker.hasAnyPermission(account, TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION)) {
            return null;
        }
        // The path is the request URI without the context path, URL-decoded: URI "/ctx/api/x" with
        // context "/ctx" gives "/api/x", which is passed to the TokenManager.
        String path = EncodingFunctions.decodeUrlPath(
                                                      servletRequest.getRequestURI().substring(
                                                                                               ServletUtils.getContextPathLength(servletRequest)));
        // A request for the context root yields an empty path and is not authenticated.
        if (path.isEmpty()) {
            return null;
        }

        // a hash cached for this header lets us skip the costly password check
        String cachedHash = cache.get(authorization);

        char[] token = authorization.substring(prefixLength).toCharArray();

        List<LoginSettings> loginSettings = account.getLoginSettings();
        for (LoginSettings ls : loginSettings) {
            // Only this provider's settings whose login ID equals the token name, ignoring case,
            // are tried; a setting whose secret fails is skipped and the next one is tried.
            if (!name().equals(ls.getLoginSource()) || !tokenName.equalsIgnoreCase(ls.getLoginID())) {
                continue;
            }

            // load the root data object stored with bearer|$tokenName
            String loginDataAsString = ls.getAdditionalData();
            TokenLoginData loginData = new Json().fromJson(loginDataAsString, TokenLoginData.class);

            // If the cached hash equals this setting's stored hash, the same header already
            // matched it, so the costly check is skipped.
            if (!Objects.equals(cachedHash, loginData.getHash())) {
                // no matching cached hash, check the token against the stored hash
                if (!PasswordHashing.isMatching(loginData.getHash(), token)) {
                    continue;
                }
            }
            // Storing the hash under the full header lets the next identical request pass through
            // the comparison above.
            cache.put(authorization, loginData.getHash());

            return TokenManager.INSTANCE.createLoginProcessor(loginData, path, tokenName, account.getID(), name());
        }

        // No setting matched, so a cache entry left over for this header is removed.
        cache.remove(authorization);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull String getDisplayName(@Nullable Map<String, String> oldSettings) {
        return TokenAuthenticationServerPlugin.MSG.getMsg("bearer.logins.displayName");
    }

    /**
     * {@inheritDoc}
     */
    public AuthenticationDescription getAuthenticationDescription(Map<String, String> settings,
                                                                  boolean forServer,
                                                                  boolean basicsOnly) {
        // Only the server gets a description, and for any other caller the method returns null;
        // the icon and color are written into the passed settings map itself.
        if (forServer) {
            settings.put("icon", TokenManager.class.getResource("token.png").toString());
            settings.put("color", "#46be94");
            return new AuthenticationDescription(this, settings, name(), AuthenticationDescription.BasicSupport.No);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull Map<String, String> applySettings(@Nonnull Map<String, String> clientProperties,
                                                      @Nonnull Configuration config,
                                                      @Nonnull List<Map<String, String>> newSettingBasket) {
        // No settings are applied, and each call returns a new empty map.
        return new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasAdditionalConfigurationAction() {
        return false;
    }

}
