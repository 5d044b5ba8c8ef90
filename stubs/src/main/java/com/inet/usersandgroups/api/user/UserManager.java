package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.util.PasswordHashing;
import com.inet.search.index.IndexSearchEngine;
import com.inet.standin.Host;
import com.inet.standin.LoginFlow;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the user accounts, held in memory. They are seeded from the start-up file of the running host
 * ({@code user.<name>.*} keys, see stubs/README.md) and reseeded when another host starts.
 */
public class UserManager
{

    /**
     * The account under which the host itself runs code outside of a client request.
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privilegedaccount00000000" );

    private static final UserManager INSTANCE = new UserManager();

    private final Map<GUID, UserAccount> accounts = new LinkedHashMap<>();

    private final Map<GUID, Map<String, byte[]>> binaryData = new ConcurrentHashMap<>();

    private final IndexSearchEngine<GUID> searchEngine = new IndexSearchEngine<>( this::searchIndex );

    private Properties seededFrom;

    /**
     * Returns the user manager.
     * @return the instance
     */
    public static UserManager getInstance()
    {
        INSTANCE.seed();
        return INSTANCE;
    }

    /**
     * Returns the user manager that also works in recovery mode; the stand-in has one user manager.
     * @return the instance
     */
    public static UserManager getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    /**
     * Returns an account.
     * @param id the ID, may be null
     * @return the account or null if unknown
     */
    public synchronized UserAccount getUserAccount( GUID id )
    {
        return id == null ? null : accounts.get( id );
    }

    /**
     * Finds the active account with a login.
     * @param loginSource the login source
     * @param loginID the login ID, compared ignoring case
     * @return the account or null
     */
    public synchronized UserAccount findActiveUserAccount( String loginSource, String loginID )
    {
        for( UserAccount account : accounts.values() )
        {
            if( account.isActive() && account.getLoginSettings().stream().anyMatch( s -> s.isLogin( loginSource, loginID ) ) )
            {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns the ID of the account of the current request: the logged in user, null if nobody is logged in, and
     * {@link #PRIVILEGED_ACCOUNT_ID} outside of a request.
     * @return the ID or null
     */
    public GUID getCurrentUserAccountID()
    {
        return LoginFlow.getCurrentUserAccountID();
    }

    /**
     * Returns the account of the logged in user of the current request.
     * @return the account or null
     */
    public UserAccount getCurrentUserAccount()
    {
        return getUserAccount( getCurrentUserAccountID() );
    }

    /**
     * Creates an account; called by the host.
     * @param name the account name
     * @param type the account type
     * @param data the field values
     * @param loginSettings the logins
     * @return the new account
     */
    public synchronized UserAccount createUserAccount( String name, UserAccountType type, MutableUserData data, List<LoginSettings> loginSettings )
    {
        Map<String, Object> values = new HashMap<>();
        data.getValues().forEach( ( field, value ) -> {
            if( value != null )
            {
                values.put( field.getKey(), value );
            }
        } );
        UserAccount account = new UserAccount( GUID.generateNew(), name, type, true, values, loginSettings, Set.of(), Set.of() );
        accounts.put( account.getID(), account );
        return account;
    }

    /**
     * Writes field values into an account; a null value removes the field.
     * @param id the account ID
     * @param data the values
     */
    public synchronized void updateUserData( GUID id, MutableUserData data )
    {
        UserAccount old = require( id );
        Map<String, Object> values = new HashMap<>( old.getValues() );
        data.getValues().forEach( ( field, value ) -> {
            if( value == null )
            {
                values.remove( field.getKey() );
            }
            else
            {
                values.put( field.getKey(), value );
            }
        } );
        replace( old, values, old.getLoginSettings(), old.isActive() );
    }

    /**
     * Changes one field value of an account.
     * @param id the account ID
     * @param field the field
     * @param update gives the new value for the old one; null removes the field
     * @param <T> the type of the value
     */
    public synchronized <T> void updateUserData( GUID id, UserField<T> field, Function<T, T> update )
    {
        MutableUserData data = new MutableUserData();
        data.put( field, update.apply( require( id ).getValue( field ) ) );
        updateUserData( id, data );
    }

    /**
     * Changes the logins of an account.
     * @param id the account ID
     * @param added the logins to add; they replace logins with the same source and ID
     * @param removed the logins to remove
     */
    public void updateLoginSettings( GUID id, List<LoginSettings> added, List<LoginSettings> removed )
    {
        updateLoginSettings( id, added, removed, true );
    }

    /**
     * Changes the logins of an account.
     * @param id the account ID
     * @param added the logins to add; they replace logins with the same source and ID
     * @param removed the logins to remove
     * @param notify whether listeners would be told; the stand-in has none
     */
    public synchronized void updateLoginSettings( GUID id, List<LoginSettings> added, List<LoginSettings> removed, boolean notify )
    {
        UserAccount old = require( id );
        List<LoginSettings> settings = new ArrayList<>( old.getLoginSettings() );
        for( LoginSettings s : removed )
        {
            settings.removeIf( o -> o.isLogin( s.getLoginSource(), s.getLoginID() ) );
        }
        for( LoginSettings s : added )
        {
            settings.removeIf( o -> o.isLogin( s.getLoginSource(), s.getLoginID() ) );
            settings.add( s );
        }
        replace( old, old.getValues(), settings, old.isActive() );
    }

    /**
     * Stores binary data (e.g. the avatar picture) of an account.
     * @param id the account ID
     * @param key the key of the data
     * @param data the data
     * @param length the length of the data
     * @throws IOException if the data can't be read
     */
    public void storeBinaryData( GUID id, String key, InputStream data, int length ) throws IOException
    {
        require( id );
        binaryData.computeIfAbsent( id, k -> new ConcurrentHashMap<>() ).put( key, data.readNBytes( length ) );
    }

    /**
     * Returns binary data of an account stored with {@link #storeBinaryData(GUID, String, InputStream, int)}.
     * @param id the account ID
     * @param key the key of the data
     * @return the data or null if none is stored
     */
    public byte[] getBinaryData( GUID id, String key )
    {
        Map<String, byte[]> data = binaryData.get( id );
        return data == null ? null : data.get( key );
    }

    /**
     * Returns a login processor that is logged in as an account without a session, e.g. for an access token.
     * @param id the account ID
     * @return the processor
     */
    public LoginProcessor getNonSessionLoginProcessor( GUID id )
    {
        UserAccount account = require( id );
        return getNonSessionLoginProcessor( id, account.getName(), "system" );
    }

    /**
     * Returns a login processor that is logged in as an account without a session, e.g. for an access token.
     * @param id the account ID
     * @param loginID the login ID the processor names
     * @param loginSource the login source the processor names
     * @return the processor
     */
    public LoginProcessor getNonSessionLoginProcessor( GUID id, String loginID, String loginSource )
    {
        require( id );
        LoginProcessor processor = new NonSessionLoginProcessor()
        {
            @Override
            public String getLoginID()
            {
                return loginID;
            }

            @Override
            public String getLoginSource()
            {
                return loginSource;
            }

            @Override
            public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
            {
                return true;
            }

            @Override
            public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
            {
                response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
            }
        };
        processor.setUserAccount( id, false );
        return processor;
    }

    /**
     * A login processor of {@link #getNonSessionLoginProcessor}: the host keeps its login for the one request only,
     * not in the session.
     */
    public abstract static class NonSessionLoginProcessor extends LoginProcessor
    {
    }

    /**
     * Returns the search engine over the accounts, with the tags "loginsettings", "active" and "name".
     * @return the engine
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    private synchronized Map<GUID, Map<String, Set<String>>> searchIndex()
    {
        Map<GUID, Map<String, Set<String>>> index = new LinkedHashMap<>();
        for( UserAccount account : accounts.values() )
        {
            Map<String, Set<String>> tags = new HashMap<>();
            Set<String> logins = new LinkedHashSet<>();
            account.getLoginSettings().forEach( s -> logins.add( SearchTagLoginSettings.settingsAsToken( s.getLoginSource(), s.getLoginID() ) ) );
            tags.put( SearchTagLoginSettings.KEY, logins );
            tags.put( SearchTagActive.KEY, Set.of( SearchTagActive.valueAsString( account.isActive() ) ) );
            tags.put( "name", Set.of( account.getName() ) );
            index.put( account.getID(), tags );
        }
        return index;
    }

    private synchronized UserAccount require( GUID id )
    {
        UserAccount account = getUserAccount( id );
        if( account == null )
        {
            throw new IllegalArgumentException( "Unknown user account " + id );
        }
        return account;
    }

    private void replace( UserAccount old, Map<String, Object> values, List<LoginSettings> settings, boolean active )
    {
        accounts.put( old.getID(), new UserAccount( old.getID(), old.getName(), old.getAccountType(), active, values, settings, old.getRoles(),
                                                    old.getPermissions() ) );
    }

    /**
     * Seeds the accounts from the start-up file of the running host when that host has changed.
     */
    private synchronized void seed()
    {
        Host host = Host.current();
        Properties settings = host == null ? null : host.getSettings();
        if( settings == null || settings == seededFrom )
        {
            return;
        }
        seededFrom = settings;
        accounts.clear();
        binaryData.clear();
        Set<String> names = new TreeSet<>();
        for( String key : settings.stringPropertyNames() )
        {
            if( key.startsWith( "user." ) && key.indexOf( '.', 5 ) > 0 )
            {
                names.add( key.substring( 5, key.indexOf( '.', 5 ) ) );
            }
        }
        for( String name : names )
        {
            String prefix = "user." + name + ".";
            Map<String, Object> values = new HashMap<>();
            for( UserField<String> field : Arrays.asList( UsersAndGroups.FIELD_EMAIL, UsersAndGroups.FIELD_FIRSTNAME, UsersAndGroups.FIELD_LASTNAME ) )
            {
                String value = settings.getProperty( prefix + field.getKey() );
                if( value != null )
                {
                    values.put( field.getKey(), value );
                }
            }
            List<LoginSettings> logins = new ArrayList<>();
            for( String login : list( settings.getProperty( prefix + "logins" ) ) )
            {
                int colon = login.indexOf( ':' );
                logins.add( colon < 0 ? new LoginSettings( login, name, null ) : new LoginSettings( login.substring( 0, colon ), login.substring( colon + 1 ), null ) );
            }
            String password = settings.getProperty( prefix + "password" );
            if( password != null )
            {
                logins.add( new LoginSettings( "product", name, PasswordHashing.hash( password.toCharArray() ) ) );
            }
            UserAccountType type = UserAccountType.valueOf( settings.getProperty( prefix + "type", UserAccountType.Standard.name() ) );
            boolean active = Boolean.parseBoolean( settings.getProperty( prefix + "active", "true" ) );
            UserAccount account = new UserAccount( GUID.generateNew(), name, type, active, values, logins,
                                                   new LinkedHashSet<>( list( settings.getProperty( prefix + "roles" ) ) ),
                                                   new LinkedHashSet<>( list( settings.getProperty( prefix + "permissions" ) ) ) );
            accounts.put( account.getID(), account );
        }
    }

    private static List<String> list( String value )
    {
        List<String> list = new ArrayList<>();
        if( value != null )
        {
            for( String item : value.split( "[,;\\s]+" ) )
            {
                if( !item.isEmpty() )
                {
                    list.add( item );
                }
            }
        }
        return list;
    }
}
