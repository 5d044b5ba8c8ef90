/*
 * Backs the two-factor entry in a user's settings. getFieldValue pairs every registered
 * TwoFactorProvider with a flag that is true only when the manager enables it for the account and
 * the account is the current user. It also loads the account's stored settings, parsed from the
 * JSON in FieldTwoFactor. When the client sends a value, convertFromString parses it through
 * parseSettings, and save writes it back as JSON, clearing the field when the list is empty.
 * validate accepts any value, and the label, description and translation key are all null.
 */
package com.inet.authentication.twofactor.client;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.server.internal.TwoFactorManagerImpl;
import com.inet.classloader.translations.TranslationKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Two factor field
 */
public class TwoFactorFieldDefinition extends UserFieldDefinition<List<TwoFactorSetting>> {

    /**
     * Create a new instance
     * 
     * @param category the category for this field
     * @param labelKey the translatable label of this field for the UI.
     * @param priority priority for the order in the category
     */
    public TwoFactorFieldDefinition(String category, String labelKey, int priority) {
        // Fixes the field type id to "fieldtype_twofactor"; callers choose only the category,
        // label key and priority.
        super(category, labelKey, "fieldtype_twofactor", priority);
    }

    @Override
    public FieldValue getFieldValue(UserAccount acc) {
        // Takes every registered provider, not just the enabled ones, so the client sees disabled
        // providers too.
        List<TwoFactorProvider> providers =
                ServerPluginManager.getInstance().get(TwoFactorProvider.class);
        List<TwoFactorProviderDescription> availableProviders = new ArrayList<TwoFactorProviderDescription>();

        // With a null account, availableProviders stays an empty list and the settings below
        // become "[]".
        if (acc != null) {
            List<TwoFactorProvider> enabledProviders =
                    TwoFactorManagerImpl.getInstance().getAvailableProviders(acc.getID());
            // A null result from the manager leaves the provider list empty, but the stored
            // settings are still loaded.
            if(enabledProviders != null) {
                availableProviders = providers.stream() //
                        .map(provider -> {
                            // An administrator viewing another user's account gets every provider
                            // with available=false, even ones enabled for that user, because the
                            // current account ID differs.
                            boolean isCurrentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID().equals(acc.getID());
                            return new TwoFactorProviderDescription(provider.getExtensionName(),
                                provider.getDisplayName(), enabledProviders.contains(provider) && isCurrentUser,
                                provider.supportsMultipleSettings());
                        })
                        .collect(Collectors.toList());
            }
        }

        String twofactorValue = acc == null ? "[]" : acc.getValue(FieldTwoFactor.INSTANCE);
        // A missing or empty stored value becomes "[]", so parsing gives an empty list instead of
        // failing.
        if (StringFunctions.isEmpty(twofactorValue)) {
            twofactorValue = "[]";
        }
        List<TwoFactorSetting> settings;
        try {
            settings = new Json().fromJson(twofactorValue,
                    new JsonParameterizedType(List.class, TwoFactorSetting.class));
        } catch (Exception e) {
            // Malformed stored JSON is logged and treated as no settings, so the field still
            // renders.
            LoginProcessor.LOGGER.error(e);
            settings = Collections.emptyList();
        }

        TwoFactorFieldValue twoFactorFieldValue =
                new TwoFactorFieldValue(availableProviders, settings);
        // The preview shows the field only when at least one setting exists.
        twoFactorFieldValue.setVisibleInPreview(settings.size() > 0);
        return twoFactorFieldValue;
    }

    /**
     * Parse the field value
     * 
     * @param strVal the value from the client
     * @return the list of {@link TwoFactorSetting}
     */
    public List<TwoFactorSetting> parseSettings(String strVal)
    {
        if (StringFunctions.isEmpty( strVal ))
        {
            // Returns null for null or empty input, which save treats as clearing the field.
            return null;
        }
        // There is no catch here, so any exception from parsing client input reaches the caller,
        // unlike the stored value in getFieldValue.
        return new Json().fromJson(strVal, new JsonParameterizedType(List.class, TwoFactorSetting.class));
    }

    @Override
    public boolean isAvailable(UserAccount acc)
    {
        // Available for every account, including null.
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void validate(Object value) throws ClientMessageException {

    }

    @Override
    public Object convertFromString(String value) {
        return parseSettings(value);
    }

    @Override
    public void save(UserAccount user, UserUpdateData updatedata, Object value) {
        // Turns an empty list into null, so both an empty list and null remove the stored value
        // instead of saving "[]".
        if (value != null && ((List<?>) value).isEmpty()) {
            value = null;
        }
        // The value is expected to be the list produced by convertFromString; it is serialized
        // back to a JSON array string.
        updatedata.getUserData().put(FieldTwoFactor.INSTANCE, value == null ? null : new Json().toJson(value));
    }

    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return null;
    }
}
