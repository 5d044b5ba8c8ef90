/*
 * Provides the "external" login, which hands form logins on to an external HTTP login page stored
 * under the setting "external.loginurl". create turns a description's settings into an
 * ExternalFormLoginProcessor, and rejects URLs that are invalid or that match the current request
 * URL. applySettings runs when the configuration is saved: for the "external" type it requests the
 * login page once and derives "external.basicsupport" from the WWW-Authenticate headers of a 401
 * reply. getAuthenticationDescription reads that stored mode back. The three keys loginurl,
 * trustall and basicsupport are the state these methods share through the settings map.
 */
package com.inet.authentication.script;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.script.structure.ExternalLoginStructureProvider;
import com.inet.config.Configuration;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for external login
 *
 */
public class ExternalAuthenticationProvider extends BasicAuthenticationProvider implements SystemAuthenticationProvider {

	@Override
    public @Nonnull String name() {
		return "external";
	}

	@Override
    public int getPriority() {
		return 300;
	}

    @Override
    public @Nonnull LoginProcessor create(AuthenticationDescription authenticationDescription) {
        Map<String, String> settings = authenticationDescription.getSettings();
        String extLoginUrl = settings.get("external.loginurl");
        // Only URLs accepted by ExternalLoginStructureProvider.isHttpUrl get a processor; a null
        // or non-HTTP value falls straight through to the IllegalArgumentException at the end.
        if (ExternalLoginStructureProvider.isHttpUrl(extLoginUrl)) {
            try {
                URL url = new URL(extLoginUrl);

                // check if the new login url is not the same as the current url!
                HttpServletRequest httpRequest = SessionStore.getHttpServletRequest();
                URL requestUrl = new URL(httpRequest.getRequestURL().toString());
                // If the two URLs are equal, no processor is returned and control reaches the
                // IllegalArgumentException below.
                if (!url.equals(requestUrl)) {
                    // Boolean.parseBoolean gives false for a missing value or anything other than
                    // "true" in any case, so trust-all is off by default.
                    boolean trustAll = Boolean.parseBoolean(settings.get("external.trustall"));
                    return new ExternalFormLoginProcessor(authenticationDescription, url, trustAll);
                }
            } catch (MalformedURLException e) {
                // A MalformedURLException from either URL is passed to ErrorCode.throwAny; if that
                // call returns, the IllegalArgumentException below is thrown.
                ErrorCode.throwAny(e);
            }
        }
        throw new IllegalArgumentException("[1509]The argument " + extLoginUrl + " for LoginURL is invalid.");
    }

    @Override
    public @Nonnull String getDisplayName(@Nullable Map<String, String> settings) {
        return LoginApiAccessor.I18N.getMsg(name());
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription(Map<String, String> settings, boolean isApplication, boolean isProxy) {
        AuthenticationDescription.BasicSupport basicSupport;
        String basicSupportString = settings.get("external.basicsupport");
        try {
            // valueOf throws on a null or unknown name, so a missing or invalid stored value falls
            // back to No.
            basicSupport = AuthenticationDescription.BasicSupport.valueOf(basicSupportString);
        } catch (Exception e) {
            basicSupport = AuthenticationDescription.BasicSupport.No;
        }
        // The icon and color are written into the caller's settings map itself, which then becomes
        // part of the returned description.
        settings.put("icon", this.getClass().getResource("/com/inet/authentication/script/script.png").toString());
        settings.put("color", "#943b3b");
        return new AuthenticationDescription(this, settings, name(), basicSupport);
    }

    @Override
	public @Nonnull Map<String, String> applySettings(final @Nonnull Map<String, String> model, final @Nonnull Configuration configuration,
			@Nonnull List<Map<String, String>> originalInConfig) {
		Map<String, String> result = new HashMap<>();
		String urlString = model.get("external.loginurl");
		String trustAll = model.get("external.trustall");
		String basicSupport = model.get("external.basicsupport");
		String type = model.get("logintype");

		// The login page is probed only when the saved type is "external"; for other types the
		// basic-support value from the model is stored unchanged.
		if ("external".equals(type)) {
        	// No is the default whenever the probe fails, returns no connection, or the reply is
        	// not 401.
        	basicSupport = AuthenticationDescription.BasicSupport.No.name();
        	// The one-element array is an out-parameter through which requestLoginPage hands back
        	// its connection. It is read after the exceptions are ignored, so a connection set
        	// before a failure can still be checked.
        	HttpURLConnection[] connection = new HttpURLConnection[1];
        	try {
        		// A null description is enough here because the processor is used only to fetch
        		// the login page.
        		ExternalFormLoginProcessor loginProcessor = new ExternalFormLoginProcessor(null, new URL(urlString), Boolean.parseBoolean(trustAll));
        		loginProcessor.requestLoginPage(connection);
			} catch (Throwable ex) {
				// ignore this here.
			}
			try {
				HttpURLConnection con = connection[0];
				if (con != null && con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
	        		List<String> headerFields = con.getHeaderFields().get("WWW-Authenticate");
	        		boolean basic = false;
	        		boolean other = false;
	        		if (headerFields != null) {
		        		for (String atype : headerFields) {
			        		if (atype.startsWith("Basic ")) {
			        			basic = true;
			        		} else {
			        			other = true;
			        		}
						}
	        		}
	        		// Every header that starts with "Basic " sets basic, and any other header sets
	        		// other. For example, "Basic realm=x" plus "Negotiate" gives Also, "Basic
	        		// realm=x" alone gives Only, and "Negotiate" alone, or no header at all, gives
	        		// No.
	        		basicSupport = (basic ? (other ? AuthenticationDescription.BasicSupport.Also : AuthenticationDescription.BasicSupport.Only) : AuthenticationDescription.BasicSupport.No).name();
	        	}
        	} catch (IOException e) {
        		LoginProcessor.LOGGER.debug(e);
        	}
		}

        // The three keys are always written, even if their values are null.
        result.put("external.loginurl", urlString);
        result.put("external.trustall", trustAll);
        result.put("external.basicsupport", basicSupport);
		return result;
	}

}
