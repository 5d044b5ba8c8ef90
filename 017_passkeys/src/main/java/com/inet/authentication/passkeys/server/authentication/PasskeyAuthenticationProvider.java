/*
 * Describes passkeys as an active authentication method. It supplies the name "passkeys", a
 * display name from MSG, and an AuthenticationDescription carrying an icon and a color. create
 * builds a new PasskeyLoginProcessor on each call. createLoginProcessor returns null on every
 * call, so this provider creates no processor through that route.
 */
package com.inet.authentication.passkeys.server.authentication;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.passkeys.PasskeyAuthenticationServerPlugin;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PasskeyAuthenticationProvider implements ActiveAuthenticationProvider, AuthenticationProvider {

    @Override
    public @Nonnull String name() {
        // This is the same "passkeys" string that the login processor uses as its login source and
        // as the key for user lookups.
        return "passkeys";
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    public @Nonnull LoginProcessor create(AuthenticationDescription description) {
        // A fresh processor per call keeps the per-login fields pendingLoginId and loginSettings
        // from being shared between logins.
        return new PasskeyLoginProcessor(description);
    }

    @Override
    public @Nullable LoginProcessor createLoginProcessor(AuthenticationDescription description,
                                                         @Nullable String authorization,
                                                         HttpServletRequest request,
                                                         boolean isClientLoginProcess) {
        // The result is null whatever the authorization or request.
        return null;
    }

    @Override
    public @Nonnull String getDisplayName(@Nullable Map<String, String> description) {
        return PasskeyAuthenticationServerPlugin.MSG.getMsg("passkey.login.displayName");
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription(@Nonnull Map<String, String> description,
                                                                            boolean useClientSideLoginOnly,
                                                                            boolean enableUsers) {

        // The caller's map is modified in place. The icon URL is resolved from "passkeys.png" next
        // to this class, and getResource returns null if the file is not found.
        description.put("icon", PasskeyAuthenticationProvider.class.getResource("passkeys.png").toString());
        description.put("color", "#E98B0F");
        // The description declares no Basic support.
        return new AuthenticationDescription(this, description, "passkeys", AuthenticationDescription.BasicSupport.No);
    }

    @Override
    public boolean hasAdditionalConfigurationAction() {
        // The provider offers no extra configuration action.
        return false;
    }
}
