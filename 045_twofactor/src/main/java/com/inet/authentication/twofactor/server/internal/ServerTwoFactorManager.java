package com.inet.authentication.twofactor.server.internal;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.structure.TwoFactorStructureProvider;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCode;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.Browser;
import com.inet.http.utils.UserAgent;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Server implementation of the TwoFactorManager
 */
public class ServerTwoFactorManager
    implements TwoFactorManager
{

    /**
     * This single instance is created when the class loads and is shared by all handlers and
     * servlets.
     */
    private final static ServerTwoFactorManager INSTANCE = new ServerTwoFactorManager();

    /**
     * If activated then any user MUST have at least one twofactor provider.
     */
    private final static ConfigValue<Boolean> forceTwoFactorConfig =
        new ConfigValue<>( TwoFactorStructureProvider.FORCE_TWO_FACTOR );

    /**
     * In check(), these addresses are compared with the server's local address. With force mode
     * on, a request arriving on one of them skips the second factor.
     */
    private final static ConfigValue<InetAddress[]> trustedAddressesConfig =
        new ConfigValue<InetAddress[]>( TwoFactorStructureProvider.EXCLUDE_TWO_FACTOR )
        {
            /**
             * Parses a list of addresses separated by comma, semicolon or space.
             *
             * @param value the configured value
             * @return the resolved addresses
             */
            protected InetAddress[] parseAddresses( @Nonnull String value )
            {
                List<InetAddress> addresses = new ArrayList<>();
                try
                {
                    for( String s : value.split( "[,; ]" ) )
                    {
                        if( !s.isEmpty() )
                        {
                            addresses.add( InetAddress.getByName( s ) );
                        }
                    }
                }
                catch( Throwable e )
                {
                    // An unresolvable name ends parsing. Addresses resolved before it are kept;
                    // the rest are dropped.
                    LoginProcessor.LOGGER.error( e );
                }
                return addresses.toArray( new InetAddress[addresses.size()] );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected Object convert( @Nonnull String value )
                throws IllegalArgumentException
            {
                return parseAddresses( value );
            }
        };

    /**
     * getProvider builds this map on first use and never rebuilds it afterwards.
     */
    private Map<String, TwoFactorProvider> providers;

    /**
     * The singleton instance.
     * 
     * @return the instance, never null
     */
    public static ServerTwoFactorManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * If activated then any user MUST have at least one TwoFactor authentication setup. Otherwise the user is only
     * allowed to use two factor authentication if the user has a valid authentication setup.
     * 
     * @return the configured value
     */
    public boolean forceTwoFactor()
    {
        return forceTwoFactorConfig.get();
    }

    /**
     * Returns the providers that are available for the given user.
     *
     * @param userAccountID the user account id
     * @return the available providers
     */
    @Nonnull
    public List<TwoFactorProvider> getAvailableProviders( @Nonnull GUID userAccountID )
    {
        // Get provider to build the provider map for the availability check
        getProvider( "" );
        UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( userAccountID );
        List<TwoFactorProvider> available = new ArrayList<>();
        // This relies on the map built by the getProvider call above; before that call the field
        // may be null.
        for( TwoFactorProvider provider : providers.values() )
        {
            if( provider.available( account ) )
            {
                available.add( provider );
            }
        }
        return available;
    }

    /**
     * Validates the code for the two-factor setting with the given id of the user.
     *
     * @param userAccountID the user account id
     * @param twoFactorID the id of the two-factor setting
     * @param code the code to validate
     * @return true, if the code is valid
     */
    public boolean validateCode( @Nonnull GUID userAccountID, @Nonnull GUID twoFactorID, String code )
    {
        // An unknown account, an empty field or unparsable JSON all end as null, which means
        // false.
        List<TwoFactorSetting> list = findSettings( userAccountID );
        if( list == null )
        {
            return false;
        }
        for( TwoFactorSetting setting : list )
        {
            // twoFactorID is matched against the setting id, not the provider's extension name.
            if( twoFactorID.equals( setting.id ) )
            {
                // The first setting with this id decides; later duplicates are never tried.
                return validateCode( setting, code );
            }
        }
        return false;
    }

    /**
     * Validates the code with the provider of the given setting.
     *
     * @param setting the two-factor setting
     * @param code the code to validate
     * @return true, if the code is valid
     */
    public boolean validateCode( @Nonnull TwoFactorSetting setting, String code )
    {
        // A setting whose provider is not installed can never validate.
        TwoFactorProvider provider = getProvider( setting.provider );
        if( provider == null )
        {
            return false;
        }
        return provider.validateTwoFactorCode( code, setting.data );
    }

    /**
     * The two-factor-check. This call should be called from all login methods.
     *
     * @param userAccount the account, witch must be checked
     * @param request the request or null, if not available
     * @param response the response or null, if not available. The response must not be committed to check two factor.
     * @return true, if the login could continue
     */
    @Override
    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save" )
    public boolean check( @Nonnull UserAccount userAccount, @Nullable HttpServletRequest request,
                          @Nullable HttpServletResponse response )
    {
        // Without a request, the session comes from the SessionStore. If there is no session, the
        // login cannot continue.
        HttpSession session = request != null ? request.getSession() : SessionStore.getHttpSession();
        if( session == null )
        {
            return false;
        }
        // VerifyTwoFactorMethod sets this after a valid code. From then on, every check in this
        // session passes.
        if( session.getAttribute( "Login.TwoFactor" ) != null )
        {
            return true;
        }
        List<TwoFactorSetting> settings = findSettings( userAccount );
        // Users without settings pass unless force mode is on. Guests without settings pass even
        // in force mode.
        if( ( settings == null || settings.size() == 0 )
            && ( !forceTwoFactor() || userAccount.getAccountType() == UserAccountType.Guest ) )
        {
            return true;
        }

        // No two factor check if there are no valid settings and it cannot be forceTwoFactor.

        if( request == null )
        {
            // From here on, a page may have to be served, which needs a request and an uncommitted
            // response. Without them, the login is refused.
            return false;
        }
        if( response == null || response.isCommitted() )
        {
            return false;
        }
        // These requests neither pass nor get forwarded. This lets the two-factor pages, their
        // resources, logout and the websocket load without forwarding to themselves.
        String uri = request.getServletPath();
        if( uri.startsWith( "/websocket" ) )
        {
            return false;
        }
        if( uri.startsWith( "/weblib/" ) )
        {
            return false;
        }
        if( uri.startsWith( "/login/weblib/" ) )
        {
            return false;
        }
        if( uri.startsWith( "/login/twofactor" ) )
        {
            return false;
        }
        if( uri.startsWith( "/login/forcetwofactor" ) )
        {
            return false;
        }
        if( uri.startsWith( "/logout" ) )
        {
            return false;
        }
        String method = request.getParameter( "method" );
        // Account creation through signup and method POSTs to /start are refused without a forward
        // as well.
        if( uri.startsWith( "/signup" ) && "POST".equals( request.getMethod() )
            && "signup_createaccount".equals( method ) )
        {
            return false;
        }
        if( uri.startsWith( "/start" ) && "POST".equals( request.getMethod() ) && !StringFunctions.isEmpty( method ) )
        {
            return false;
        }
        // A trusted local address lets the request through only in force mode, and then even for
        // users with settings.
        if( forceTwoFactor() && trustedAddressesConfig.get().length > 0 )
        {
            String localAddr = request.getLocalAddr();
            if( !StringFunctions.isEmpty( localAddr ) )
            {
                try
                {
                    InetAddress localAddress = InetAddress.getByName( localAddr );
                    for( InetAddress trustedAddress : trustedAddressesConfig.get() )
                    {
                        if( trustedAddress.equals( localAddress ) )
                        {
                            return true;
                        }
                    }
                }
                catch( Throwable e )
                {
                    // A failed lookup is only logged; the normal two-factor handling below still
                    // runs.
                    LoginProcessor.LOGGER.error( e );
                }
            }
        }
        // Reached only in force mode, for a user who has no settings yet.
        if( settings == null || settings.size() == 0 )
        {
            // The user have no settings, but it is forceTwoFactor and we call the force twofactor servlet.
            try
            {
                // The account id in the session tells the setup page and VerifyTwoFactorMethod
                // which user this is.
                session.setAttribute( "AccontID.TwoFactor", userAccount.getID() );
                PluginDispatcherServlet.forward( "/login/forcetwofactor", request, response );
                // Closing the stream ends the response after the forwarded page is written.
                response.getOutputStream().close();
            }
            catch( IOException | ServletException e )
            {
                // Checked exceptions are rethrown unchanged as unchecked ones.
                throw ErrorCode.throwAny( e );
            }
            return false;
        }
        // If there are any working providers, than we must ask for the second factor.
        long validProviders = settings.stream().map( ( s ) -> getProvider( s.provider ) ).filter( ( p ) -> p != null )
                                      .count();
        // Settings whose provider is not installed are ignored. If none remain, the login
        // continues as though no check were needed.
        if( validProviders > 0 )
        {
            try
            {
                UserAgent userAgent = new UserAgent( request.getHeader( "User-Agent" ) );
                // The HdMobile client gets a JSON error instead of the page, and no account id is
                // stored for it.
                if( userAgent.browser.equals( Browser.HdMobile ) )
                {
                    response.setContentType( "application/helpdesk-error-json" );
                    Map results = new HashMap<>();
                    results.put( "cmd", "error" );
                    results.put( "json",
                                 new Json().toJson( TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.hdmobile.error" ) ) );
                    new Json().toJson( results, response.getOutputStream() );
                }
                else
                {
                    session.setAttribute( "AccontID.TwoFactor", userAccount.getID() );
                    PluginDispatcherServlet.forward( "/login/twofactor", request, response );
                }
                response.getOutputStream().close();
            }
            catch( IOException | ServletException e )
            {
                ErrorCode.throwAny( e );
            }
            // False tells the caller that the response is already written and the login must not
            // continue.
            return false;
        }
        return true;
    }

    @Nullable
    private List<TwoFactorSetting> findSettings( @Nonnull GUID userAccountID )
    {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserAccount user = userManager.getUserAccount( userAccountID );
        return user == null ? null : findSettings( user );
    }

    @Nullable
    private List<TwoFactorSetting> findSettings( @Nonnull UserAccount user )
    {
        // An empty field gives null. Unparsable JSON is logged and also gives null, so in check()
        // a broken value counts the same as no settings.
        String json = user.getValue( TwoFactorUserField.TWO_FACTOR );
        if( StringFunctions.isEmpty( json ) )
        {
            return null;
        }
        List<TwoFactorSetting> list;
        try
        {
            list = new Json().fromJson( json,
                                        new JsonParameterizedType( List.class,
                                                                   TwoFactorSetting.class ) );
        }
        catch( JsonException e )
        {
            LoginProcessor.LOGGER.error( e );
            return null;
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTwoFactorSettings( @Nonnull UserAccount account )
    {
        List<TwoFactorSetting> list = findSettings( account );
        return list != null && list.size() > 0;
    }

    /**
     * Find a provider by its extensionName
     * 
     * @param extensionName the name
     * @return the provider
     */
    @Nullable
    public TwoFactorProvider getProvider( String extensionName )
    {
        // The field is read once into a local, so this call uses one map even if another thread
        // sets the field meanwhile.
        Map<String, TwoFactorProvider> providers = this.providers; // no lock
        if( providers == null )
        {
            // lazily build the provider map on first access
            providers = new HashMap<>();
            for( TwoFactorProvider provider : ServerPluginManager.getInstance().get( TwoFactorProvider.class ) )
            {
                // The map is keyed by extension name; if two providers share a name, the last one
                // wins.
                providers.put( provider.getExtensionName(), provider );
            }
            this.providers = providers;
        }
        // Unknown names, including the empty one, give null.
        return providers.get( extensionName );
    }
}
