package com.inet.authentication.token.api;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service for creating bearer tokens.
 * <p>
 * The token will be issued for the given user.
 */
@InternalApi
public interface BearerTokenService
{

    /**
     * Creates a bearer token for the given user.
     * @param accountID the account id of the user
     * @param permissions the permissions as keys made from the groups and permissions like e.g. "webapiuser.webapicrudusers"
     * @param description the description to let the user know what it is used for
     * @return the newly created bearer token
     * @throws AccessDeniedException if the user do not have the rights to create such a bearer token
     * @throws IllegalArgumentException if the permissions could not found.
     */
    @Nonnull
    String issue( @Nonnull GUID accountID, @Nonnull List<@Nonnull String> permissions, @Nonnull String description );

    /**
     * Use the given request to execute the authentication.
     *
     * @param request the request to authenticate the user
     * @return the login processor for the bearer token
     */
    @Nullable
    LoginProcessor authenticate( @Nonnull HttpServletRequest request );
}
