/*
 * Serves the Angular passkey login page under "/login/passkeys/ui". A request for the module root
 * renders the passkeylogin.html template with the "passkeylogin.app.js" bundle and fills its
 * SIGNUP and REDIRECT_URL placeholders. Paths starting with "weblib/" are handed to the shared
 * library resources. Every other path is loaded as a static resource relative to this class.
 */
package com.inet.authentication.passkeys.server;

import com.inet.authentication.passkeys.PasskeyAuthenticationServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.SuppressFBWarnings;

/**
 * The Servlet for the login UI using Angular
 */
public class PasskeyUiServlet extends AngularApplicationServlet {

    /**
     * Create a new {@link PasskeyUiServlet}
     */
    public PasskeyUiServlet() {
        // This mount path is the target that PasskeyLoginProcessor.requestLoginData forwards to.
        super("/login/passkeys/ui");
    }

    @SuppressFBWarnings(value = "SERVLET_HEADER_REFERER", justification = "Using the referrer as one endpoint to redirect the user after successful login.")
    @Override
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> replace)
            throws IOException {

        // A null path, a blank path and "/" are all treated as the module root.
        if (path == null || path.trim().isEmpty() || path.trim().equals("/")) {
            ModuleMetaData moduleMetaData =
                                          new ModuleMetaData(getPath(),
                                                             getClass().getResource("/com/inet/authentication/passkeys/client/passkeylogin.html"));
            moduleMetaData.addJsPath("passkeylogin.app.js");
            moduleMetaData.setName(PasskeyAuthenticationServerPlugin.MSG.getMsg("login.module.name"));
            moduleMetaData.setHtml5ModeURLS(false);

            // Callers may pass no map, so one is created before the SIGNUP and REDIRECT_URL
            // placeholders are put into it.
            if (replace == null) {
                replace = new HashMap<>();
            }
            // SIGNUP becomes "true" if either the Referer header or the request URI contains
            // "/signup". For example, a Referer of "/app/signup" gives "true" even when the URI is
            // the plain UI path.
            String referrer = request.getHeader("Referer");
            replace.put("SIGNUP",
                        Boolean.toString((referrer != null && referrer.contains("/signup"))
                                         || request.getRequestURI().contains("/signup")));
            // When no request page is known, the URI decides the fallback. A URI such as
            // "/app/login/passkeys/ui" with context "/app" starts with the context plus mount
            // path, so the target is the getHttpServerPort value followed by "/app". Otherwise the
            // full request URL is used, as when another page forwarded here.
            String requestPage = ServletUtils.getRequestPage(request);
            if (requestPage == null) {
                String contextPath = ProxyHttpServletRequest.getContextPath(request);
                if (request.getRequestURI().startsWith(contextPath + getPath())) {
                    String serverPort = String.valueOf(ProxyHttpServletRequest.getHttpServerPort(request));
                    requestPage = serverPort + contextPath;
                } else {
                    requestPage = request.getRequestURL().toString();
                }
            }
            // The value is HTML-encoded because it is inserted into the HTML template.
            replace.put("REDIRECT_URL", StringFunctions.encodeHTML(requestPage));
            AngularContentService.serveTemplate(request, response, replace, moduleMetaData);
        } else {
            // The prefix is stripped before lookup, so "weblib/x.js" is requested as "x.js".
            if (path.startsWith("weblib/")) {
                AngularContentService.serveLibResource(request, response, path.substring("weblib/".length()));
            } else {
                // getResource resolves the path against this class's package on the classpath.
                AngularContentService.serveStaticContent(request, response, getClass().getResource(path), replace, getPath(), true);
            }

        }
    }
}
