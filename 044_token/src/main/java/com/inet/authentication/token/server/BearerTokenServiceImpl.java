/*
 * Issues bearer tokens and authenticates requests that carry them. issue runs only for the
 * privileged account and only for an active target user who holds the token permission. It checks
 * each requested permission key through TokenManager before creating anything. It then stores just
 * the token's hash and the permissions as a "bearer" login setting and returns the raw token once.
 * authenticate passes the Authorization header to a private BearerAuthenticationProvider.
 */
package com.inet.authentication.token.server;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.api.BearerTokenService;
import com.inet.authentication.token.server.bearer.TokenLoginData;
import com.inet.authentication.token.server.bearer.BearerAuthenticationProvider;
import com.inet.authentication.token.server.data.TokenResponseData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

/**
 * Implementation for {@link BearerTokenService}
 */
public class BearerTokenServiceImpl implements BearerTokenService
{

    private final BearerAuthenticationProvider bearerAuthenticator;

    /**
     * The default constructor.
     */
    public BearerTokenServiceImpl()
    {
        bearerAuthenticator = new BearerAuthenticationProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String issue( GUID accountID, List<String> permissions, String description )
    {
        // The current caller, not the target account, must be the privileged account; any other
        // caller is rejected before the user is looked up.
        if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            throw new AccessDeniedException( TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION );
        }

        UserManager userManager = UserManager.getInstance();
        UserAccount user = userManager.getUserAccount( accountID );
        // A missing user, an inactive one and one without the token permission all produce the
        // same exception.
        if( user == null || !user.isActive()
            || !SystemPermissionChecker.hasAnyPermission( user, TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION ) )
        {
            throw new AccessDeniedException( TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION );
        }

        // All keys are checked before the token is created, so an unknown key leaves nothing
        // stored; an empty list passes and yields a token that TokenManager lets reach only
        // "/api".
        for( String permission : permissions )
        {
            if( TokenManager.INSTANCE.findPermission( permission ) == null )
            {
                throw new IllegalArgumentException( "Unknown token permission: " + permission );
            }
        }

        // With null as the id, the id is a new GUID and the token is that id followed by a second
        // GUID.
        TokenResponseData token = TokenManager.INSTANCE.createTokenResponse( "bearer", null );

        // hashToken drops the leading token-id characters, so only the random part is hashed and
        // kept.
        String hashedToken = TokenManager.hashToken( token.getToken() );
        TokenLoginData loginData = new TokenLoginData( hashedToken, List.copyOf( permissions ) );
        // The token id becomes the login id and the description the display name; the empty list
        // removes no existing settings.
        userManager.updateLoginSettings( accountID, List.of( new LoginSettings( "bearer", token.getTokenId(),
                                                                                new Json().toJson( loginData ), description ) ),
                                         Collections.emptyList() );

        // The raw token is returned only here; just its hash is persisted.
        return token.getToken();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor authenticate( HttpServletRequest request )
    {
        return bearerAuthenticator.createLoginProcessor( null, request.getHeader( "Authorization" ), request, true );
    }
}
