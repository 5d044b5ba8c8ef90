/*
 * Registers passkey login with the server's plugin manager. It adds an authentication provider,
 * the servlet that serves the passkey login UI, and two bundled JavaScript resources for the
 * remotegui module. The MSG, CLIENT_MSG and CLIENT_MSG_ERRORS message bundles are shared with the
 * servlet, the provider and the client scripts. All registration happens in registerExtension,
 * while init, reset and restart are empty. The annotation makes remotegui a required dependency
 * and theme an optional one.
 */
package com.inet.authentication.passkeys;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.passkeys.server.PasskeyUiServlet;
import com.inet.authentication.passkeys.server.authentication.PasskeyAuthenticationProvider;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * The internal list is semicolon-separated and packs the webauthn4j and Jackson jars into the
 * plugin. The login processor's WebAuthnManager calls depend on these jars.
 */
@PluginInfo(id = "authentication.passkeys", //
            version = "26.4.321", //
            dependencies = "remotegui", //
            internal = "webauthn4j-core.jar;" //
                       + "webauthn4j-util.jar;" //
                       + "jackson-core.jar;" //
                       + "jackson-databind.jar;" //
                       + "jackson-annotations.jar;" //
                       + "jackson-dataformat-cbor.jar", //
            optionalDependencies = "theme", //
            group = "authentication")
public class PasskeyAuthenticationServerPlugin implements ServerPlugin {

    /** Message constant. */
    public static final I18nMessages MSG = new I18nMessages("com.inet.authentication.passkeys.structure.i18n.ConfigStructure",
                                                            PasskeyAuthenticationServerPlugin.class);

    /** Message constant. */
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.authentication.passkeys.client.i18n.LanguageResources",
                                                                   PasskeyAuthenticationServerPlugin.class);

    /** Message constant. */
    public static final I18nMessages CLIENT_MSG_ERRORS =
                                                       new I18nMessages("com.inet.authentication.passkeys.client.i18n.ErrorLanguageResources",
                                                                        PasskeyAuthenticationServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The anonymous subclass has an empty body. The null is cast to Permission so that the
        // constructor overload taking a Permission is chosen.
        container.add(new HelpProviderImpl("usersandgroups", 9201, (Permission)null) {
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // The provider makes passkeys a selectable login method. PasskeyUiServlet serves the
        // "/login/passkeys/ui" path that PasskeyLoginProcessor.requestLoginData forwards to.
        pluginManager.register(AuthenticationProvider.class, new PasskeyAuthenticationProvider());
        pluginManager.register(PluginServlet.class, new PasskeyUiServlet());
        // The app and controller scripts are combined into one JavaScript response, with the
        // CLIENT_MSG texts added for the client.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        file.add(getClass(), "client/js/passkeys-app.js");
        file.add(getClass(), "client/js/passkeys-controllers.js");
        file.addMessages(CLIENT_MSG);

        // The bundle is published as "passkeylogin.app.js", the same name PasskeyUiServlet passes
        // to addJsPath. Renaming either one breaks loading of the login page script.
        pluginManager.register(CombinedFileDescription.class,
                               new CombinedFileDescription("remotegui", "passkeylogin.app.js", file));

        // add script for creating passkeys to remotegui lib
        FileCombiner.CombinedFile remoteguiLibFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        // These helper scripts go into the shared "remotegui.lib.js" bundle rather than the login
        // bundle, together with the error texts from CLIENT_MSG_ERRORS.
        remoteguiLibFile.add(getClass(), "client/js/passkeys-factory.js");
        remoteguiLibFile.add(getClass(), "client/js/passkeys-utils.js");
        remoteguiLibFile.addMessages(CLIENT_MSG_ERRORS);

        pluginManager.register(CombinedFileDescription.class,
                               new CombinedFileDescription("remotegui", 10000, "remotegui.lib.js", remoteguiLibFile));
    }

    /**
     * There is no plugin state, so reset has nothing to clear.
     */
    @Override
    public void reset() {
    }

    /**
     * Restart likewise has nothing to rebuild, because all registration happens in
     * registerExtension.
     */
    @Override
    public void restart() {
    }

}
