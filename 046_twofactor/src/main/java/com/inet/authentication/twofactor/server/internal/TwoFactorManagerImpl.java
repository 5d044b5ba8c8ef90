/*
 * Decides for each request whether a logged-in user still has to pass a second factor, and sends
 * such users to the entry page or to the forced setup page. A user's settings are a JSON list in
 * the FieldTwoFactor user field, parsed again on each call. Providers are found through the plugin
 * manager once and then looked up by extension name. check returns true at once when the session
 * carries "Login.TwoFactor"; otherwise it applies the force flag, the exempt paths and the bypass
 * addresses before forwarding.
 */
package com.inet.authentication.twofactor.server.internal;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.authentication.twofactor.TwoFactorAuthenticationServerPlugin;
import com.inet.authentication.twofactor.api.FieldTwoFactor;
import com.inet.authentication.twofactor.api.TwoFactorProvider;
import com.inet.authentication.twofactor.api.TwoFactorSetting;
import com.inet.authentication.twofactor.structure.TwoFactorStructureProvider;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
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
 * Implementation of {@link TwoFactorManager}.
 */
public class TwoFactorManagerImpl implements TwoFactorManager
{

    /**
     * Single shared instance; the provider map below lives in it.
     */
    @Nonnull
    private static final TwoFactorManagerImpl INSTANCE = new TwoFactorManagerImpl();

    private static final ConfigValue<Boolean> FORCE_TWO_FACTOR = new ConfigValue<>( TwoFactorStructureProvider.FORCE_TWO_FACTOR );

    /**
     * Configured addresses for which the forced second factor is skipped; the override below
     * converts the raw text into an array of addresses.
     */
    private static final ConfigValue<InetAddress[]> BYPASS_ADDRESSES = new ConfigValue<InetAddress[]>( TwoFactorStructureProvider.EXCLUDE_TWO_FACTOR )
    {

        /**
         * Parses a list of addresses separated by comma, semicolon or space.
         */
        protected InetAddress[] parseAddresses( @Nonnull String property )
        {
            List<InetAddress> addresses = new ArrayList<>();
            try
            {
                for( String address : property.split( "[,; ]" ) )
                {
                    if( !address.isEmpty() )
                    {
                        // InetAddress.getByName also accepts host names, which are resolved when
                        // the value is parsed.
                        addresses.add( InetAddress.getByName( address ) );
                    }
                }
            }
            catch( Throwable e )
            {
                LoginProcessor.LOGGER.error( e );
            }
            return addresses.toArray( new InetAddress[addresses.size()] );
        }

        @Override
        protected Object convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return parseAddresses( value );
        }
    };

    /**
     * @return the singleton instance
     */
    @Nonnull
    public static TwoFactorManagerImpl getInstance()
    {
        return INSTANCE;
    }

    /**
     * Null until the first getProvider call fills it. It maps extension names to providers, so if
     * two providers share a name, the later one wins.
     */
    private Map<String, TwoFactorProvider> providers;

    /**
     * Check if a second factor must be required.
     *
     * @return true true if a second factor must be required;false if not.
     */
    public boolean forceTwoFactor()
    {
        return FORCE_TWO_FACTOR.get();
    }

    /**
     * Returns the providers that are available for the given user.
     *
     * @param userid the user
     * @return the available providers
     */
    @Nonnull
    public List<TwoFactorProvider> getAvailableProviders( @Nonnull GUID userid )
    {
        // Called only for its side effect of filling the provider map, which the loop then reads
        // directly.
        getProvider( "" ); // this initialize the Map of providers
        UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount( userid );
        List<TwoFactorProvider> result = new ArrayList<>();
        for( TwoFactorProvider provider : providers.values() )
        {
            if( provider.available( user ) )
            {
                result.add( provider );
            }
        }
        return result;
    }

    /**
     * Validates the code for the setting with the given id of the given user.
     *
     * @param userid the user
     * @param id the id of the setting
     * @param code the code to check
     * @return true if the code is valid
     */
    public boolean validateSetting( @Nonnull GUID userid, @Nonnull GUID id, String code )
    {
        // Null when the user is unknown, has no settings or has unreadable settings.
        List<TwoFactorSetting> settings = getSettings( userid );
        if( settings == null )
        {
            return false;
        }
        for( TwoFactorSetting setting : settings )
        {
            // Only the first setting with this id is checked; a wrong code there returns false
            // without trying others.
            if( id.equals( setting.id ) )
            {
                return validateSettingCode( setting, code );
            }
        }
        return false;
    }

    /**
     * Validates the code with the provider of the setting.
     *
     * @param setting the setting
     * @param code the code to check
     * @return true if the code is valid; false if not or the provider is unknown
     */
    public boolean validateSettingCode( @Nonnull TwoFactorSetting setting, String code )
    {
        // The setting names its provider by extension name; if that provider is not installed, any
        // code is invalid.
        TwoFactorProvider provider = getProvider( setting.provider );
        if( provider == null )
        {
            return false;
        }
        return provider.validateTwoFactorCode( code, setting.data );
    }

    /**
     * Returns true when the user may proceed without a code. False means the second factor is
     * still missing. In that case the response may already have been forwarded or filled with an
     * error page; for the exempt paths and for requests without a usable response, it is left
     * untouched.
     */
    @Override
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION" , justification = "data are save")
    public boolean check( @Nonnull UserAccount user, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        // Without a request, the session comes from SessionStore; if there is no session at all,
        // the check fails.
        HttpSession session = request != null ? request.getSession() : SessionStore.getHttpSession();
        if( session == null )
        {
            return false;
        }
        // A session marked with "Login.TwoFactor" has already passed, so nothing else is checked.
        if( session.getAttribute( "Login.TwoFactor" ) != null )
        {
            return true;
        }
        List<TwoFactorSetting> settings = parseSettings( user );
        boolean forceTwoFactor = FORCE_TWO_FACTOR.get();
        // && binds tighter than ||: the check applies when the user has at least one setting, or
        // when forcing is on and the account is not a guest. A guest with settings is therefore
        // still checked; anyone else falls through to true.
        if( settings != null && settings.size() != 0 || forceTwoFactor && user.getAccountType() != UserAccountType.Guest )
        {
            // Without a request, or with a committed response, nothing can be forwarded, so the
            // check simply fails.
            if( request == null )
            {
                return false;
            }
            else if( response == null || response.isCommitted() )
            {
                return false;
            }
            else
            {
                // The paths below return false without touching the response, so websockets, the
                // login pages and their resources, and logout are never forwarded.
                String path = request.getServletPath();
                if( path.startsWith( "/websocket" ) )
                { // websocket requests are not redirected
                    return false;
                }
                if( path.startsWith( "/weblib/" ) )
                { // allow weblib resources
                    return false;
                }
                if( path.startsWith( "/login/weblib/" ) )
                { // allow login weblib resources
                    return false;
                }
                if( path.startsWith( "/login/twofactor" ) )
                { // allow the two-factor login page
                    return false;
                }
                if( path.startsWith( "/login/forcetwofactor" ) )
                { // allow the forced two-factor page
                    return false;
                }
                if( path.startsWith( "/logout" ) )
                { // allow logout
                    return false;
                }
                String method = request.getParameter( "method" ); // the method parameter
                if( path.startsWith( "/signup" ) &&
                    "POST".equals( request.getMethod() ) &&
                    "signup_createaccount".equals( method ) )
                {
                    return false; // account creation during signup is not blocked
                }
                if( path.startsWith( "/start" ) &&
                    "POST".equals( request.getMethod() ) &&
                    !StringFunctions.isEmpty( method ) )
                {
                    return false; // method requests on the start page are not blocked
                }

                // The bypass only applies while forcing is on, and it then returns true even for
                // users who have settings. It compares getLocalAddr, the address of the interface
                // the request arrived on, with each configured address. A lookup error is logged
                // and the check continues.
                if( forceTwoFactor && BYPASS_ADDRESSES.get().length > 0 )
                {
                    String localAddress = request.getLocalAddr();
                    if( !StringFunctions.isEmpty( localAddress ) )
                    {
                        try
                        {
                            InetAddress address = InetAddress.getByName( localAddress );
                            for( InetAddress bypassAddress : BYPASS_ADDRESSES.get() )
                            {
                                if( bypassAddress.equals( address ) )
                                {
                                    return true; // no second factor needed if the ip address is on the whitelist
                                }
                            }
                        }
                        catch( Throwable e )
                        {
                            LoginProcessor.LOGGER.error( e );
                        }
                    }
                }
                // Reached only through forcing, because the user has no setting. The account id is
                // stored for the setup page, and the request is forwarded there.
                if( settings == null || settings.size() == 0 )
                {
                    try
                    {
                        session.setAttribute( "AccontID.TwoFactor", user.getID() );
                        PluginDispatcherServlet.forward( "/login/forcetwofactor", request, response );
                        response.getOutputStream().close();
                    }
                    catch( IOException | ServletException e )
                    {
                        throw ErrorCode.throwAny( e );
                    }
                    return false;
                }
                // Settings whose provider is not installed are ignored; if none remain, the user
                // passes with true.
                if( settings.stream().map( setting -> getProvider( setting.provider ) ).filter( p -> p != null ).count() > 0 )
                {
                    try
                    {
                        if( LoginManager.isApplicationRequest( request ) )
                        {
                            // Backslashes are escaped before quotes, so the backslashes added for
                            // quotes are not doubled; for example, the text a"b becomes a\"b
                            // inside the header's quoted string.
                            String msg = TwoFactorAuthenticationServerPlugin.MSG.getMsg( "twofactor.application.error" )
                                .replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
                            // Application requests get a bearer challenge asking for multi-factor
                            // authentication, plus an error page, instead of a forward to an HTML
                            // page.
                            response.addHeader( "WWW-Authenticate",
                                                "Bearer error=\"insufficient_user_authentication\","
                                                                            + "error_description=\""
                                                                            + msg
                                                                            + "\","
                                                                            + "acr_values=\"mfa\"" );
                            ServletErrorHandler.sendErrorPage( request, response,
                                                               new AccessDeniedException( msg,
                                                                                          BaseErrorCode.UserNotLoggedIn ) );

                        }
                        else
                        {
                            // For browser requests, the account id is stored for the entry page,
                            // which reads it to show the user, and the request is then forwarded
                            // there.
                            session.setAttribute( "AccontID.TwoFactor", user.getID() );
                            PluginDispatcherServlet.forward( "/login/twofactor", request, response );
                            response.getOutputStream().close();
                        }
                    }
                    catch( IOException | ServletException e )
                    {
                        ErrorCode.throwAny( e );
                    }
                }
                else
                {
                    return true;
                }
            }

        }
        else
        {
            return true;
        }
        // Reached after a forward or an error page was written; the user has not passed yet.
        return false;
    }

    public List<TwoFactorSetting> getSettings( @Nonnull GUID userid )
    {
        UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount( userid );
        return user == null ? null : parseSettings( user );
    }

    private List<TwoFactorSetting> parseSettings( @Nonnull UserAccount user )
    {
        // An empty field yields null, as does JSON that fails to parse, after logging. Callers
        // therefore treat broken data like missing settings, which in check lets the user pass
        // unless forcing applies to a non-guest account.
        String settings = user.getValue( FieldTwoFactor.INSTANCE );
        if( StringFunctions.isEmpty( settings ) )
        {
            return null;
        }
        try
        {
            return new Json().fromJson( settings, new JsonParameterizedType( List.class, TwoFactorSetting.class ) );

        }
        catch( JsonException e )
        {
            LoginProcessor.LOGGER.error( e );
            return null;
        }
    }

    @Override
    public boolean hasTwoFactorSettings( @Nonnull UserAccount user )
    {
        // True for at least one parsed setting; this does not check whether its provider is
        // installed.
        List<TwoFactorSetting> settings = parseSettings( user );
        return settings != null && settings.size() > 0;
    }

    /**
     * Returns the provider with the given extension name.
     *
     * @param extensionName the extension name
     * @return the provider or null if there is none
     */
    public @Nullable TwoFactorProvider getProvider( String extensionName )
    {
        // The field is read once into a local variable, so the map built below is completely
        // filled before it is assigned to the field.
        Map<String, TwoFactorProvider> providers = this.providers;
        if( providers == null )
        {
            providers = new HashMap<>();
            for( TwoFactorProvider provider : ServerPluginManager.getInstance().get( TwoFactorProvider.class ) )
            {
                providers.put( provider.getExtensionName(), provider );
            }
            this.providers = providers;
        }
        return providers.get( extensionName );
    }
}
