/*
 * Offers the "internal" login, which either sends form logins to this server's own LoginServlet or
 * falls back to the principal that the servlet container has already authenticated. The
 * LoginServlet URL is built by buildLoginUrl. isInternalLoginAvailable checks that URL once per
 * class load, using the static flags loginChecked and internalAvailable. It counts the login as
 * available only on a 401 reply that carries a WWW-Authenticate header. create uses that result to
 * choose between an ExternalFormLoginProcessor and a ServletLoginProcessor.
 */
package com.inet.authentication.script;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.base.ServletLoginProcessor;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.Configuration;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Simple providing of the internal authentication.
 *
 */
public class InternalAuthenticationProvider implements SystemAuthenticationProvider {

    /**
     * Set at the start of the first check and never cleared in this class, so every later request
     * reuses the stored internalAvailable result, even if that check failed.
     */
    private static boolean loginChecked;
    private static boolean internalAvailable;
    /**
     * Holds server names that resolved to a wildcard or loopback address, each mapped to itself,
     * with the timeout set below. Names that are not local are never cached and are resolved again
     * on each call.
     */
    private static final MemoryStoreMap<String, String> serverNameCache = new MemoryStoreMap<>();
    static {
        serverNameCache.setTimeout(900, true);
    }

    @Override
    public @Nonnull String name() {
        return "internal";
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @SuppressFBWarnings(value = "SERVLET_SERVER_NAME", justification = "server name is validated")
    private static URL buildLoginUrl(HttpServletRequest request) {
        StringBuilder loginUrlString = new StringBuilder();
        loginUrlString.append(request.getScheme());
        loginUrlString.append("://");
        String serverName = request.getServerName();
        request.getServerPort();
        String localName = serverNameCache.get(serverName);
        if (localName == null) {
            // check if the server name points to an local address
            try {
                // An UnknownHostException leaves localName null, which leads to the "localhost"
                // fallback.
                for (InetAddress address : InetAddress.getAllByName(serverName)) {
                    if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
                        localName = serverName;
                        serverNameCache.put(serverName, serverName);
                    }
                }
            } catch (UnknownHostException e) {
                // ignore this
            }

            // last resort
            if (localName == null) {
                localName = "localhost";
                request.getLocalPort();
            }
        }
        loginUrlString.append(localName);
        loginUrlString.append(":");
        loginUrlString.append(request.getLocalPort());
        String contextPath = request.getContextPath();
        // The context path is URL-encoded only when the raw path is not a prefix of the request
        // URI. For example, context "/my app" with URI "/my%20app/x" is encoded, so the built URL
        // matches the form the client used.
        if (!request.getRequestURI().startsWith(contextPath)) {
            contextPath = EncodingFunctions.encodeUrlPath(contextPath);
        }
        loginUrlString.append(contextPath).append("/LoginServlet");
        try {
            return new URL(loginUrlString.toString());
        } catch (MalformedURLException e) {
            ErrorCode.throwAny(e);
            // This return exists only because the compiler cannot see that throwAny leaves the
            // method.
            return null;
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL was created from validated parameters")
    private static boolean isInternalLoginAvailable(HttpServletRequest request) {
        if (!loginChecked) {
            // check once if the server can access the internal login and if it requests authentication
            loginChecked = true;

            try {
                URL url = buildLoginUrl(request);
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                ExternalFormLoginProcessor.applyTrustSettings(con, true);
                con.setAllowUserInteraction(false);
                try {
                    // If the page can be read without error, the server does not ask for a login,
                    // so the internal login counts as unavailable.
                    con.getInputStream().close();
                    internalAvailable = false;
                } catch (IOException e) {
                    // HttpURLConnection throws an IOException when it reads an error status. Only
                    // a 401 that also carries a WWW-Authenticate header marks the internal login
                    // as available.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        String authentication = con.getHeaderField("WWW-Authenticate");
                        if (authentication != null) {
                            internalAvailable = true;
                        }
                    }
                    con.disconnect();
                    LoginProcessor.LOGGER.info("Internal login possible.");
                    LoginProcessor.LOGGER.debug(e);
                }
            } catch (Throwable e) {
                // Any other failure counts as unavailable, for example a null URL from
                // buildLoginUrl or a connection that cannot be opened.
                internalAvailable = false;
                LoginProcessor.LOGGER.debug(e);
            }
        }
        return internalAvailable;
    }

    @Override @Nonnull
    public LoginProcessor create(AuthenticationDescription description) {
        HttpServletRequest request = SessionStore.getHttpServletRequest();

        if (isInternalLoginAvailable(request)) {
            Map<String, String> settings = description.getSettings();
            URL url = buildLoginUrl(request);
            // The trust-all flag comes from the same "external.trustall" key that the external
            // provider uses.
            boolean trustAll = Boolean.parseBoolean(settings.get("external.trustall"));
            return new ExternalFormLoginProcessor(description, url, trustAll);
        } else {
            // servlet container login
            Principal userPrinicpal = request.getUserPrincipal();
            // With no internal LoginServlet login, a login is possible only if the container has
            // already authenticated a user with a non-null name.
            if( userPrinicpal != null && userPrinicpal.getName() != null) {

                return new ServletLoginProcessor(request);
            } else {
                throw new IllegalArgumentException("[1509]Configuration error in web.xml. The URL " + buildLoginUrl(request) + " does not request a login.");
            }
        }
    }

    @Override @Nullable
    public LoginProcessor createLoginProcessor(AuthenticationDescription authenticationDescription, @Nullable String authorization, HttpServletRequest request, boolean isApplication) {
        // Always returns null, so this provider never creates a processor from an Authorization
        // header value.
        return null;
    }

    @Override @Nonnull
    public String getDisplayName(@Nullable Map<String, String> settings) {
        return LoginApiAccessor.I18N.getMsg(name());
    }

    @Override @Nullable
    public AuthenticationDescription getAuthenticationDescription(Map<String, String> settings, boolean isApplication, boolean isProxy) {
        settings.put("color", "#dac642");
        // Basic authentication is fixed at No for this provider.
        return new AuthenticationDescription(this, settings, name(), AuthenticationDescription.BasicSupport.No);
    }

    @Override @Nonnull
    public Map<String, String> applySettings(@Nonnull Map<String, String> clientProperties, @Nonnull Configuration config, @Nonnull List<Map<String, String>> originalInConfig) {
        // Only the login URL and trust-all keys are kept; any other client property is dropped.
        Map<String, String> result = new HashMap<>();
        result.put("external.loginurl", clientProperties.get("external.loginurl"));
        result.put("external.trustall", clientProperties.get("external.trustall"));
        return result;
    }

}
