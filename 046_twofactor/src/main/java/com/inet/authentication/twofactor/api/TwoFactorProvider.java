package com.inet.authentication.twofactor.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementors of this interface can be registered as TwoFactorProvider.
 */
@InternalApi
public interface TwoFactorProvider extends NamedExtension {

    /**
     * Request the provider to verify the two factor setting.
     * @param code the verification code entered by the user
     * @param data the data used to verify the two factor
     * @return true if the code is plausible and matches the two factor setting
     */
    boolean validateTwoFactorCode(String code, String data);

    /**
     * Returns the description that is used when one of the two factor settings
     * shows up in the settings of the user.
     *
     * @param user for which the settings are requested.
     * @param data the two factor settings entered by the user
     * @param editAllowed if true the user can edit the setting.
     * @return the description of the current settings
     */
    String showCurrentSettings(@Nonnull UserAccount user, String data, boolean editAllowed);

    /**
     * Show tab in the profile-settings of a user to configure two factor settings.
     * @return   true - if the provider is able to create settings for the current user.
     */
    boolean available(@Nonnull UserAccount user);

    /**
     * Called by the provider to create a new {@link TwoFactorSetting#data}.
     * @return the {@link TwoFactorSetting#data}
     */
    @Nullable
    String createData(GUID contextID);

    /**
     * @return The name to display in the User interface
     */
    String getDisplayName();

    /**
     * If this method returns true, the provider is allowed to add any number of settings for one user.
     * Returns false by default.
     *
     * @return true, if multiple settings are supported.
     */
    default boolean supportsMultipleSettings(){
        // By default a provider allows one setting per user. TwoFactorFieldDefinition copies this
        // flag into TwoFactorProviderDescription for the client, so overriding it changes what the
        // settings UI offers. Settings from such a provider then rely on TwoFactorSetting.id to
        // tell them apart.
        return false;
    }

}
