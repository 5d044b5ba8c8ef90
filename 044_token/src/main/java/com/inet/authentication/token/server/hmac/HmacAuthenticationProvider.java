package com.inet.authentication.token.server.hmac;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.TokenAuthenticationProvider;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.server.TokenManager;
import com.inet.authentication.token.server.bearer.TokenLoginData;
import com.inet.config.Configuration;
import com.inet.http.servlet.UploadLimitFilter;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login provider for a HMAC header.
 * 
 */
public class HmacAuthenticationProvider implements ActiveAuthenticationProvider, AuthenticationProvider, TokenAuthenticationProvider {

    /**
     * Holds the data so that we do not have to ask {@link UserManager} every time.
     */
    private class HmacEntry {
        /**
         * One entry per hmac login setting of an active user that holds the token permission.
         */
        private GUID guid;

        private String loginId;

        private TokenLoginData loginData;
    }

    /**
     * Null until first loaded and after each reset. Keys are byte arrays with identity equality,
     * so the map is only iterated, never looked up by key. Two settings with the same hash
     * therefore keep separate entries.
     */
    private HashMap<byte[], HmacEntry> tokens;

    /**
     * Create a new instance. Registers a listener that resets the cached tokens.
     */
    public HmacAuthenticationProvider() {
        // Setting the field to null makes the next getTokens call reload everything from the user
        // manager. It waits for a reload in progress, so a map loaded from old data cannot outlive the reset.
        TokenManager.INSTANCE.addSaver(() -> {
            synchronized (this) {
                tokens = null;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String name() {
        return "hmac";
    }

    /**
     * {@inheritDoc}
     */
    public int getPriority() {
        return 10001;
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull LoginProcessor create(AuthenticationDescription desc) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "UNSAFE_HASH_EQUALS", justification = "runtime is not important because it is a loop")
    public LoginProcessor createLoginProcessor(AuthenticationDescription authenticationDescription,
                                               @Nullable String authorization,
                                               HttpServletRequest servletRequest,
                                               boolean logEvents) {
        if (authorization == null) {
            return null;
        }
        if (!authorization.startsWith("HMAC ")) {
            return null;
        }

        byte[] hash;
        try {
            // Everything after "HMAC " must be plain Base64; otherwise the header is not an HMAC
            // login.
            hash = Base64.getDecoder().decode(authorization.substring("HMAC ".length()));
        } catch (IllegalArgumentException e) {
            // no base64 -> wrong format
            LoginProcessor.LOGGER.debug("HMAC hash is not a valid base64");
            return null;
        }
        Set<Map.Entry<byte[], HmacEntry>> tokenEntries = getTokens().entrySet();
        // No known tokens, so the path and the request body are never read.
        if (tokenEntries.isEmpty()) {
            return null;
        }
        String path = servletRequest.getServletPath();
        if (StringFunctions.isEmpty(path)) {
            // case ServletPathMapping 
            path = servletRequest.getPathInfo();
        }
        // Neither servlet path nor path info is set.
        if (path == null) {
            // case: request without further path
            return null;
        }

        try {
            // Null when no PreviewHttpServletRequest is in the wrapper chain.
            byte[] preview = findPreview(servletRequest);
            // Computes one HMAC-SHA256 per known token, so the cost grows with the number of
            // tokens; the first equal result wins.
            for (Map.Entry<byte[], HmacEntry> entry : tokenEntries) {
                byte[] checkHash = computeHmac(entry.getKey(), preview);
                if (Arrays.equals(hash, checkHash)) {
                    HmacEntry data = entry.getValue();
                    return TokenManager.INSTANCE.createLoginProcessor(data.loginData, path, data.loginId, data.guid, name());
                }
            }
        } catch (Exception e) {
            // Any failure, such as reading the preview or initializing the Mac, is logged and ends
            // in no login.
            LoginProcessor.LOGGER.error(e);
            return null;
        }
        LoginProcessor.LOGGER.debug("HMAC hash does not match any known HMAC token");
        return null;
    }

    /**
     * Walks the wrappers from the outermost inward. Only the exact PreviewHttpServletRequest class
     * matches, not subclasses.
     */
    private static byte[] findPreview(ServletRequest servletRequest) throws IOException {
        ServletRequest current = servletRequest;
        while (current instanceof HttpServletRequestWrapper) {
            if (current.getClass() == UploadLimitFilter.PreviewHttpServletRequest.class) {
                return ((UploadLimitFilter.PreviewHttpServletRequest)current).getDataPreview();
            }
            current = ((HttpServletRequestWrapper)current).getRequest();
        }
        return null;
    }

    /**
     * Compute the HMAC for the given key and data.
     * 
     * @param key the key to validate. The key needs to be a byte array, not a char array because the computation below
     *            will use the bytes.
     * @param info the data to apply the HMAC on
     * @return the computed HMAC
     * @throws GeneralSecurityException if something goes wrong
     */
    private static byte[] computeHmac(byte[] key, byte[] info) throws GeneralSecurityException {
        // A new Mac per call, because a Mac instance is not thread-safe and calls can run
        // concurrently. The result is always 32 bytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(info);
    }

    /**
     * Get the tokens from the search engine. If this is the first time or the cached map was reset, we need to query
     * the search engine. The map of tokens are the keys and the values are the corresponding data.
     * 
     * @return tokens from the search engine.
     */
    private synchronized @Nonnull HashMap<byte[], HmacEntry> getTokens() {
        // Reads the field once, so a concurrent reset to null cannot make this method return null.
        HashMap<byte[], HmacEntry> cache = tokens;
        if (cache == null) {
            cache = new HashMap<>();
            UserManager userManager = UserManager.getInstance();
            IndexSearchEngine searchEngine = userManager.getSearchEngine();
            AndSearchExpression expression = new AndSearchExpression();
            // Only active users with at least one login setting starting with "hmac|" are loaded.
            expression.add(new SearchCondition("loginsettings", SearchCondition.SearchTermOperator.StartsWith, "hmac|"));
            expression.add(new SearchCondition("active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString(true)));
            Set<GUID> users = searchEngine.simpleSearch(new SearchCommand(expression));

            for (GUID guid : users) {
                UserAccount userAccount = userManager.getUserAccount(guid);
                // The permission is checked only at load time; a later change takes effect after
                // the next reset.
                if (userAccount == null || !SystemPermissionChecker.hasAnyPermission(userAccount, TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION)) {
                    // unknown user or TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION is not set
                    continue;
                }
                for (LoginSettings ls : userAccount.getLoginSettings()) {
                    // A user may have several hmac settings; each becomes its own entry.
                    if (!name().equals(ls.getLoginSource())) {
                        continue;
                    }

                    // load the root data object stored with hmac|$tokenName
                    String loginDataAsString = ls.getAdditionalData();

                    // the bytes of the stored hash serve as the HMAC key
                    HmacEntry entry = new HmacEntry();
                    entry.guid = guid;
                    entry.loginId = ls.getLoginID();
                    entry.loginData = new Json().fromJson(loginDataAsString, TokenLoginData.class);
                    // ISO-8859-1 maps each char up to U+00FF to one byte; for example, hash "ab"
                    // becomes the key bytes 0x61 0x62.
                    cache.put(entry.loginData.getHash().getBytes(StandardCharsets.ISO_8859_1), entry);
                }
            }

            // Published only after the map is completely filled.
            tokens = cache;
        }
        return cache;
    }

    /**
     * {@inheritDoc}
     */
    public @Nonnull String getDisplayName(@Nullable Map<String, String> oldSettings) {
        return TokenAuthenticationServerPlugin.MSG.getMsg("hmac.logins.displayName");
    }

    /**
     * {@inheritDoc}
     */
    public AuthenticationDescription getAuthenticationDescription(Map<String, String> settings,
                                                                  boolean forServer,
                                                                  boolean basicsOnly) {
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
        return new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasAdditionalConfigurationAction() {
        return false;
    }

}
