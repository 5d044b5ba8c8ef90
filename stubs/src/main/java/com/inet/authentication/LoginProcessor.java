package com.inet.authentication;

import java.util.List;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the login of one client. The host hands it the client's login data
 * ({@link #transferClientLoginData(HttpServletRequest, HttpServletResponse)}), asks for the login data when
 * there is no login ID ({@link #requestLoginData(HttpServletRequest, HttpServletResponse)}), then maps the
 * login ID to a user account ({@link #getUserAccountID()}).
 */
public abstract class LoginProcessor
{

    /**
     * The logger of the authentication.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Authentication" );

    private final AuthenticationDescription description;

    private GUID userAccountID;

    private boolean newUser;

    /**
     * Creates a processor without login method.
     */
    protected LoginProcessor()
    {
        this( null );
    }

    /**
     * Creates a processor of a login method.
     * @param description the login method, may be null
     */
    protected LoginProcessor( AuthenticationDescription description )
    {
        this.description = description;
    }

    /**
     * Returns the login method of this processor.
     * @return the login method, may be null
     */
    public AuthenticationDescription getAuthenticationDescription()
    {
        return description;
    }

    /**
     * Returns the login ID of the logged in user.
     * @return the login ID, or null if nobody is logged in
     */
    public abstract String getLoginID();

    /**
     * Returns the login source, the kind of login the login settings of a user account name.
     * @return the login source
     */
    public abstract String getLoginSource();

    /**
     * Takes the login data that the client sent with the request.
     * @param request the request
     * @param response the response
     * @return true if the login data were handled; {@link #getLoginID()} tells whether the login succeeded
     */
    public abstract boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Asks the client for its login data: a 401 challenge, a redirect or a forward to a login page.
     * @param request the request
     * @param response the response
     */
    public abstract void requestLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Whether the logged in user has a role.
     * @param role the role
     * @return true if the user has it
     */
    public boolean isWebUserInRole( String role )
    {
        return false;
    }

    /**
     * Whether this processor knows the roles of the user.
     * @return true if so
     */
    public boolean supportsRoles()
    {
        return this instanceof LoginRoles;
    }

    /**
     * Creates the login settings that a user account gets for a login ID of this processor.
     * @param loginID the login ID
     * @return the login settings
     */
    public LoginSettings createLoginSettings( String loginID )
    {
        return new LoginSettings( getLoginSource(), loginID, null );
    }

    /**
     * Whether login settings are those of a login ID of this processor: same login source, login ID ignoring case.
     * Subclasses also check the password.
     * @param loginID the login ID
     * @param password the password, may be null
     * @param settings the login settings of an account
     * @return true if so
     */
    public boolean isSameAccount( String loginID, char[] password, LoginSettings settings )
    {
        return settings.isLogin( getLoginSource(), loginID );
    }

    /**
     * Returns the field values of the user account that is created for a new login ID.
     * @return the values
     */
    protected MutableUserData createNewUserData()
    {
        return new MutableUserData();
    }

    /**
     * Maps a login ID of this processor to the active user account with its login settings
     * ({@link #createLoginSettings(String)}), or creates an account with these login settings and
     * {@link #createNewUserData()}, named by the display name of the login settings if they have one, else by the login
     * ID. Without login settings of the processor, those of its login source and the login ID are looked for. The
     * account is then the one of this processor ({@link #getUserAccountID()}).
     * @param loginID the login ID
     * @return the account, or null if the account with this login is deactivated
     */
    public UserAccount getOrCreateUserAccount( String loginID )
    {
        UserManager userManager = UserManager.getInstance();
        LoginSettings settings = createLoginSettings( loginID );
        if( settings == null )
        {
            settings = new LoginSettings( getLoginSource(), loginID, null ); // a processor with settings only for new logins
        }
        UserAccount account = userManager.findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
        boolean created = false;
        if( account == null )
        {
            SearchCondition login = new SearchCondition( SearchTagLoginSettings.KEY, SearchCondition.SearchTermOperator.Equals,
                                                         SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
            if( !userManager.getSearchEngine().simpleSearch( new SearchCommand( login ) ).isEmpty() )
            {
                return null;
            }
            String name = settings.getDisplayName() != null ? settings.getDisplayName() : loginID; // e.g. the name given at sign-up
            account = userManager.createUserAccount( name, UserAccountType.Standard, createNewUserData(), List.of( settings ) );
            created = true;
        }
        setUserAccount( account.getID(), created );
        return account;
    }

    /**
     * Returns the ID of the user account that the login ID is mapped to; a processor that asks for it once it has a
     * login ID gets it mapped then ({@link #getOrCreateUserAccount(String)}).
     * @return the ID or null before the login
     */
    public GUID getUserAccountID()
    {
        if( userAccountID == null && getLoginID() != null )
        {
            getOrCreateUserAccount( getLoginID() );
        }
        return userAccountID;
    }

    /**
     * Whether the host created the user account for this login.
     * @return true if the account is new
     */
    public boolean isNewUser()
    {
        return newUser;
    }

    /**
     * Sets the user account that the login ID was mapped to; called by the host.
     * @param userAccountID the ID of the account
     * @param newUser whether the account was created for this login
     */
    public void setUserAccount( GUID userAccountID, boolean newUser )
    {
        this.userAccountID = userAccountID;
        this.newUser = newUser;
    }
}
