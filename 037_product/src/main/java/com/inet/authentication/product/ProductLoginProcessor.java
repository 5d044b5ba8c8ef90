/*
 * Checks a submitted user name and password against the user manager's accounts for the "product"
 * login source. transferClientLoginData first asks for an active account, and when one of its
 * login settings passes isSameAccount it stores the name in loginId, which getLoginID reports
 * afterwards. With no active account, it searches every account by its login settings token and
 * throws a client message naming the user as deactivated when the password fits one of them. Roles
 * are never supported, so role checks always answer false.
 */
package com.inet.authentication.product;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.PasswordHashing;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login processor that checks the user name and password against the accounts of the user manager
 */
public class ProductLoginProcessor extends BasicLoginProcessor
{

    /**
     * Assigned only after a successful password match; otherwise it keeps its previous value,
     * which is null for a new instance.
     */
    private String loginId;

    /**
     * @param description description of a portal login properties
     */
    public ProductLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getLoginID()
    {
        return loginId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getLoginSource()
    {
        // Must equal the source passed to findActiveUserAccount in transferClientLoginData,
        // because the deactivated-account search builds its token from this value.
        return "product";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsRoles()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String roleName )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    protected boolean transferClientLoginData( @Nonnull String username,
                                               @Nonnull String password,
                                               @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response )
        throws Exception
    {
        // Returns true without setting loginId, so an empty name yields no login ID rather than an
        // error.
        if( StringFunctions.isEmpty( username ) )
        {
            // no username is never valid
            return true;
        }

        // Converted once, so the same char array is reused by every isSameAccount check below.
        char[] passwd = password.toCharArray();

        UserManager userManager = UserManager.getInstance();
        UserAccount userAccount = userManager.findActiveUserAccount( "product", username );
        if( userAccount != null )
        {
            // we found a valid account so compare the password regularily
            if( isAccountMatching( username, passwd, userAccount ) )
            {
                loginId = username;
            }
        }
        else
        {
            // check if there are similar accounts but they are deactivated
            String searchToken = SearchTagLoginSettings.settingsAsToken( getLoginSource(), username );
            // Matches accounts whose login settings equal the token for this source and name,
            // whether or not they are active.
            SearchCondition searchCondition =
                new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.Equals, searchToken );
            SearchCommand command = new SearchCommand( new SearchExpression[] { searchCondition } );
            // The raw casts adapt the untyped result list, and each entry id is cast to a user
            // GUID before the account is loaded.
            for( SearchResultEntry entry : (List<SearchResultEntry>)(List)userManager.getSearchEngine().search( command ).getEntries() )
            {
                userAccount = userManager.getUserAccount( (GUID)entry.getId() );
                if( userAccount != null && isAccountMatching( username, passwd, userAccount ) )
                {
                    // Thrown only when the password also fits, so a wrong password on such an
                    // account ends as an ordinary failed login.
                    throw new ClientMessageException( LoginApiAccessor.I18N.getMsg( "user.deactivated", username ) );
                }
            }
        }
        // The result does not depend on the match; success shows only through loginId.
        return true;
    }

    /**
     * Returns true as soon as one of the account's login settings passes isSameAccount; an account
     * without login settings never matches.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private boolean isAccountMatching( @Nonnull String username, char[] passwordChars, @Nonnull UserAccount userAccount )
    {
        for( LoginSettings login : (List<LoginSettings>)(List)userAccount.getLoginSettings() )
        {
            //check if this ia a matching login with id/password
            if( isSameAccount( username, passwordChars, login ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSameAccount( @Nonnull String loginId, char[] password, LoginSettings login )
    {
        // Both checks must pass: the base comparison, and a hash match of the password against the
        // login's additional data.
        return super.isSameAccount( loginId, password, login ) && PasswordHashing.isMatching( login.getAdditionalData(), password );
    }
}
