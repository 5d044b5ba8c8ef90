/*
 * Checks a user name and password against accounts of the "product" login source.
 * transferClientLoginData looks up the active account and tests each of its login settings through
 * isSameAccount, which adds a password-hash check to the base comparison. On a match the user is
 * recorded as the login ID. With no active account, accounts found by a login-settings search are
 * tested the same way, and a match raises a client message that the user is deactivated. A wrong
 * password does not throw; it only leaves the login ID null.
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
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ProductLoginProcessor extends BasicLoginProcessor
{
    /**
     * Set only after a successful credential match; otherwise it stays null, and getLoginID
     * returns that null.
     */
    private String loginId;

    public ProductLoginProcessor( AuthenticationDescription authentication )
    {
        super( authentication );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getLoginID()
    {
        return loginId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getLoginSource()
    {
        return "product";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String permission )
    {
        // Every role check is answered false, whatever permission is asked for.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean transferClientLoginData( @Nonnull String user, @Nonnull String password,
                                               @Nonnull HttpServletRequest httpRequest,
                                               @Nonnull HttpServletResponse httpResponse )
        throws Exception
    {
        // An empty user name returns at once without setting loginId, so no user ends up logged
        // in.
        if( StringFunctions.isEmpty( user ) )
        {
            return true;
        }

        // Converted once so the same array serves every comparison below.
        char[] passwordChars = password.toCharArray();

        UserManager userManager = UserManager.getInstance();
        UserAccount account = userManager.findActiveUserAccount( "product", user );
        if( account != null )
        {
            // Success is signalled through loginId, not the return value, which is true on every
            // path that does not throw.
            if( matchesAnyLogin( user, passwordChars, account ) )
            {
                loginId = user;
            }
        }
        else
        {
            // no active account found, so check whether a deactivated account matches the credentials
            // and report this to the client with an error
            String value = SearchTagLoginSettings.settingsAsToken( getLoginSource(), user );
            // The search matches the loginsettings field exactly against a token built from this
            // login source and the user name.
            SearchCondition loginSettingsMatch =
                new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.Equals, value );
            SearchCommand command = new SearchCommand( loginSettingsMatch );
            // Each found account is tested, so the deactivation message appears only when the
            // password also matches; a wrong password just falls through to return true with no
            // login ID.
            for( SearchResultEntry resultEntry : (List<SearchResultEntry>)(List)userManager.getSearchEngine().search( command ).getEntries() )
            {
                GUID id = (GUID)resultEntry.getId();
                account = userManager.getUserAccount( id );
                // An ID that yields no account is skipped.
                if( account != null && matchesAnyLogin( user, passwordChars, account ) )
                {
                    throw new ClientMessageException( LoginApiAccessor.I18N.getMsg( "user.deactivated", user ) );
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first login setting that matches; an account with no login settings never
     * matches.
     */
    private boolean matchesAnyLogin( @Nonnull String user, char[] passwordChars, @Nonnull UserAccount account )
    {
        for( LoginSettings userLogin : (List<LoginSettings>)(List)account.getLoginSettings() )
        {
            if( isSameAccount( user, passwordChars, userLogin ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSameAccount( @Nonnull String user, char[] password, LoginSettings userLogin )
    {
        // The base check runs first and short-circuits, so the stored additional data is compared
        // with the password through PasswordHashing only when the base check passes.
        return super.isSameAccount( user, password, userLogin )
            && PasswordHashing.isMatching( userLogin.getAdditionalData(), password );
    }
}
