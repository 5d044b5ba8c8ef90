/*
 * Registers the two-factor authentication extensions with the plugin manager. It registers the
 * manager singleton, the user fields, the verification providers, the configuration structure, two
 * servlets with their service methods, two standalone service methods, the user-settings field
 * definition, and combined JavaScript and CSS bundles plus theme resources. init, reset and
 * restart do nothing, so registerExtension does all the wiring apart from the help providers added
 * in registerHelp. The mail, theme and usersandgroupsmanager plugins are checked at registration
 * time, and the pieces tied to them are left out when they are not loaded.
 */
package com.inet.authentication.twofactor;

import com.inet.authentication.base.TwoFactorManager;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.client.TwoFactorFieldDefinition;
import com.inet.authentication.twofactor.client.handler.GetActiveTwoFactorMethod;
import com.inet.authentication.twofactor.client.handler.GetAvailableTwoFactorMethod;
import com.inet.authentication.twofactor.client.handler.SaveTwoFactorSettingMethod;
import com.inet.authentication.twofactor.client.handler.StartNewTwoFactorMethod;
import com.inet.authentication.twofactor.client.handler.TwoFactorVerifyCodeMethod;
import com.inet.authentication.twofactor.client.handler.VerifyTwoFactorMethod;
import com.inet.authentication.twofactor.client.handler.WebAuthnGetCredentialsMethod;
import com.inet.authentication.twofactor.server.email.EmailTwoFactorProvider;
import com.inet.authentication.twofactor.server.internal.ForceTwoFactorServlet;
import com.inet.authentication.twofactor.server.internal.LastSelectedTwoFactorField;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.authentication.twofactor.server.internal.TwoFactorServlet;
import com.inet.authentication.twofactor.server.totp.TotpTwoFactorProvider;
import com.inet.authentication.twofactor.server.webauthn.WebAuthnTwoFactorProvider;
import com.inet.authentication.twofactor.structure.TwoFactorStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

import java.net.URL;

/**
 * Plugin for Two Factor Authentication
 */
@PluginInfo( id = "authentication.twofactor",
version = "26.10.199",
group = "authentication",
packages = "com.inet.authentication.twofactor.api",
dependencies = "remotegui",
optionalDependencies = "mail;theme",
internal = "javase.jar;core.jar;webauthn4j-core.jar;jackson-core.jar;jackson-databind.jar;jackson-annotations.jar;jackson-dataformat-cbor.jar",
icon = "com/inet/authentication/twofactor/images/twofactor.png")
public class TwoFactorAuthenticationServerPlugin implements ServerPlugin {

    /**
     * Two Factor Authentication specific messages
     */
    public static final I18nMessages MSG = new I18nMessages(
                                                            "com.inet.authentication.twofactor.server.i18n.LanguageResources",
                                                            TwoFactorAuthenticationServerPlugin.class);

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
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Passes a null permission for the users-and-groups help, while the configuration help
        // below requires Permission.CONFIGURATION; the trailing braces make each provider an
        // anonymous subclass instance.
        container.add(new HelpProviderImpl("usersandgroups", 9199, (Permission) null) {} );
        container.add(new ConfigHelpProvider("configuration", 9932, Permission.CONFIGURATION) {} );
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registers the shared singleton, so anything that looks up TwoFactorManager through the
        // plugin manager gets the same TwoFactorManagerImpl instance.
        spm.register( TwoFactorManager.class, TwoFactorManagerImpl.getInstance());
        // FieldTwoFactor holds each user's settings as a JSON list, which TwoFactorFieldDefinition
        // reads and writes.
        spm.register( UserField.class, FieldTwoFactor.INSTANCE );
        spm.register( UserField.class, LastSelectedTwoFactorField.INSTANCE);
        // The TOTP provider is registered without condition, so at least one provider exists even
        // without the mail or theme plugins.
        spm.register( TwoFactorProvider.class, new TotpTwoFactorProvider());
        if (spm.isPluginLoaded("mail")) {
            // the email provider classes are only touched if the mail plugin is present
            new Runnable() {
                // The anonymous Runnable is run at once, so the email provider is registered
                // synchronously during this call, just like the others.
                @Override
                public void run() {
                    spm.register(TwoFactorProvider.class, new EmailTwoFactorProvider());
                }
            }.run();
        }

        // Contributes the two-factor section to the configuration structure.
        spm.register(ConfigStructureProvider.class, new TwoFactorStructureProvider());
        // Each servlet gets its own VerifyTwoFactorMethod and WebAuthnGetCredentialsMethod instances.
        // Service methods are added to the same object that was registered.
        TwoFactorServlet twoFactorServlet = new TwoFactorServlet();
        // The servlet is registered before its service methods are added; the methods added
        // afterwards still apply because the registered object is the one being changed.
        spm.register( PluginServlet.class, twoFactorServlet);
        // The regular servlet offers the query for active methods, while the force servlet below
        // offers the available methods and saving a new setting instead.
        twoFactorServlet.addServiceMethod(new GetActiveTwoFactorMethod());
        twoFactorServlet.addServiceMethod(new VerifyTwoFactorMethod());
        twoFactorServlet.addServiceMethod(new WebAuthnGetCredentialsMethod());

        // The force servlet gets four service methods: the two verification methods shared in kind
        // with the regular servlet, plus GetAvailableTwoFactorMethod and
        // SaveTwoFactorSettingMethod.
        ForceTwoFactorServlet forceTwoFactorServlet = new ForceTwoFactorServlet();
        spm.register( PluginServlet.class, forceTwoFactorServlet);
        forceTwoFactorServlet.addServiceMethod(new GetAvailableTwoFactorMethod());
        forceTwoFactorServlet.addServiceMethod(new VerifyTwoFactorMethod());
        forceTwoFactorServlet.addServiceMethod(new WebAuthnGetCredentialsMethod());
        forceTwoFactorServlet.addServiceMethod(new SaveTwoFactorSettingMethod());

        // These two methods are registered globally as ServiceMethod extensions rather than
        // attached to one of the servlets.
        spm.register( ServiceMethod.class, new StartNewTwoFactorMethod());
        spm.register( ServiceMethod.class, new TwoFactorVerifyCodeMethod());

        // Registered through DynamicExtensionManager rather than spm, in category "logins" with
        // label key "twofactor" and priority 50 for its order within that category.
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, new TwoFactorFieldDefinition("logins", "twofactor", 50));
        // Starts with an empty URL array; scripts are appended one by one in the order of the add
        // calls below.
        FileCombiner.CombinedFile js = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        js.add(getClass(), "/com/inet/authentication/twofactor/client/js/twofactorfactory.js");
        // The renderer script is bundled only when the users-and-groups manager plugin is loaded.
        if(spm.isPluginLoaded("usersandgroupsmanager")) {
            js.add(getClass(), "/com/inet/authentication/twofactor/client/js/twofactorrenderer.js");
        }

        // The shared script follows the factory (and renderer, if present), and the three
        // verification scripts for TOTP, email and WebAuthn come after it.
        js.add(getClass(), "/com/inet/authentication/twofactor/client/js/twofactor.js");
        js.add(getClass(), "/com/inet/authentication/twofactor/client/js/totpverification.js");
        js.add(getClass(), "/com/inet/authentication/twofactor/client/js/emailverification.js");
        js.add(getClass(), "/com/inet/authentication/twofactor/client/js/webauthnverification.js");
        // Bundles the client-side message resources with the scripts so they can show translated
        // text.
        js.addMessages(new I18nMessages("com.inet.authentication.twofactor.client.i18n.LanguageResources", TwoFactorAuthenticationServerPlugin.class));
        // Merges this bundle into remotegui.lib.js with priority 200.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", 200, "remotegui.lib.js", js));

        FileCombiner.CombinedFile twoFactorApp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        twoFactorApp
                .add(getClass(), "/com/inet/authentication/twofactor/client/js/twofactorapp.js");
        // The two app scripts are registered as separate files, twofactor.app.js and
        // forcetwofactor.app.js, with no priority argument.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "twofactor.app.js", twoFactorApp));
        FileCombiner.CombinedFile forceTwoFactorApp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        forceTwoFactorApp
                .add(getClass(), "/com/inet/authentication/twofactor/client/js/forcetwofactorapp.js");
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "forcetwofactor.app.js", forceTwoFactorApp));

        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
        css
                .add(getClass(), "client/css/twofactor.css");
        // The stylesheet is merged into defaulttheme.css with priority 100.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", css));


        // runIfPluginLoaded executes the block only when the theme plugin is present, so the theme
        // classes are used only then.
        spm.runIfPluginLoaded("theme", new Executable() {
            @Override
            public void execute()
            {
                // getClass() here returns the anonymous Executable, which is in the plugin's
                // package, so the relative path resolves to
                // com/inet/authentication/twofactor/client/css/twofactor.less.
                spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("client/css/twofactor.less")));
                spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("client/css/twofactor-sprites.less")));
            }
        });

        // The WebAuthn provider is registered without condition, after all the UI resources.
        spm.register(TwoFactorProvider.class, new WebAuthnTwoFactorProvider());
    }

}
