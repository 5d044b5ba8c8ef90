package com.inet.authentication.duopush.client.handler;

import com.inet.authentication.duopush.DuoPushTwoFactorProvider;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.http.servlet.SessionStore;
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
import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Initialize the DuoPush logon process
 */
public class DuoPushInitHandler extends ServiceMethod<DuoPushInitRequest, DuoPushInitResponse> {


    @Override
    public String getMethodName() {
        return "duopush.init";
    }

    @Override
    public short getMethodType() {
        return 1;
    }


    /**
     * Creates the code snippet for the Duo Push setting of the current two factor account.
     * @param req the request
     * @param resp the response
     * @param initRequest the init request
     * @return the response with the code snippet or null if there is no Duo Push setting
     */
    public DuoPushInitResponse handleInit( @Nonnull final HttpServletRequest req, @Nonnull final HttpServletResponse resp,
                                           final DuoPushInitRequest initRequest ) {
        // The key must match the one the session attribute was stored under, spelling included;
        // otherwise guid is always null.
        final GUID guid = (GUID) req.getSession().getAttribute( "AccontID.TwoFactor" );
        // With no two-factor account in the session, any stored Duo Push transaction id is
        // cleared.
        if (guid == null) {
            SessionStore.getHttpSession().removeAttribute( "duopush.txid" );
        }
        final UserManager userManager = UserManager.getRecoveryEnabledInstance();
        final UserAccount userAccount = guid != null ? userManager.getUserAccount( guid ) : null;
        DuoPushTwoFactorProvider twoFactorProvider = new DuoPushTwoFactorProvider();
        List<TwoFactorSetting> settings = null;
        if( userAccount != null ) {
            String twoFactorConfig = userAccount.getValue( FieldTwoFactor.INSTANCE );
            // An account without any two-factor configuration cannot have a Duo Push setting, so
            // null is returned.
            if( StringFunctions.isEmpty( twoFactorConfig ) ) {
                return null;
            }
            Json json = new Json();
            // The stored value is parsed as a JSON array of TwoFactorSetting.
            settings = json.fromJson( twoFactorConfig, new JsonParameterizedType( List.class, new Type[]{ TwoFactorSetting.class } ) );
            for( TwoFactorSetting twoFactorSetting : settings ) {
                // Only the first setting whose provider is "duopush" is used; any later ones are
                // ignored.
                if( "duopush".equals( twoFactorSetting.provider ) ) {
                    String codeSnipped = twoFactorProvider.showCurrentSettings( userAccount, twoFactorSetting.data, false );
                    return new DuoPushInitResponse( codeSnipped );
                }
            }
        }
        // Null also covers a missing account and a configuration without a Duo Push entry.
        return null;
    }

    @Override
    public DuoPushInitResponse invoke( @Nonnull HttpServletRequest request,
                          @Nonnull HttpServletResponse response,
                          DuoPushInitRequest requestData ) throws IOException {
        // requestData is null when the request has no body; handleInit does not use it.
        return handleInit( request, response, requestData );
    }
}
