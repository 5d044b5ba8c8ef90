/*
 * Returns the WebAuthn credentials for one two-factor setting of the account whose GUID the
 * session holds under "AccontID.TwoFactor". It parses that account's stored JSON list of settings
 * and keeps only the setting whose id equals the requested provider id. It then passes that
 * setting's data and the request to WebAuthnTwoFactorProvider.getCredentials. It answers null when
 * the account is unknown, its two-factor field is empty, no provider id is given or no setting
 * matches.
 */
package com.inet.authentication.twofactor.client.handler;

import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.server.internal.TwoFactorUserField;
import com.inet.authentication.twofactor.server.webauthn.WebAuthnTwoFactorProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Returns the credentials of the selected two-factor setting for the webauthn challenge.
 */
public class WebAuthnGetCredentialsMethod
    extends ServiceMethod<WebAuthnGetCredentialsRequest, WebAuthnGetCredentialsResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public WebAuthnGetCredentialsResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                                  WebAuthnGetCredentialsRequest request )
        throws IOException
    {
        GUID id = (GUID)req.getSession().getAttribute( "AccontID.TwoFactor" );
        UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount( id );
        if( user != null )
        {
            String twoFactor = user.getValue( TwoFactorUserField.TWO_FACTOR );
            // An account without a stored setting list has nothing to offer, so there is no
            // credentials response.
            if( StringFunctions.isEmpty( twoFactor ) )
            {
                return null;
            }
            // The field holds a JSON array that is read as a list of TwoFactorSetting objects.
            List<TwoFactorSetting> settings =
                new Json().fromJson( twoFactor,
                                     new JsonParameterizedType( List.class,
                                                                TwoFactorSetting.class ) );
            GUID providerID = request.getProviderID();
            if( providerID != null )
            {
                // Filters the parsed list in place. If several settings share the id, the first
                // one is used.
                settings.removeIf( s -> !s.id.equals( providerID ) );
                if( !settings.isEmpty() )
                {
                    TwoFactorSetting setting = settings.get( 0 );
                    return WebAuthnTwoFactorProvider.getCredentials( setting.data, req );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // The name by which the client calls this service method.
        return "twofactor.webauthcredentials";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

}
