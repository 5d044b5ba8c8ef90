package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.utils.TrustAllSSLSocketFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Login processor that allows to check user and password against an LDAP server.
 */
public class LdapLoginProcessor extends BasicLoginProcessor implements LoginRoles
{
    /**
     * Filled by the first getDefaultUri call and then reused for the life of the class. After
     * that, DNS discovery and the LOGONSERVER lookup never run again.
     */
    private static String defaultUri;

    private final String defaultDomainPrefix;

    private final String uri;

    private final boolean trustAll;

    /**
     * Set after a successful bind, and getRoles may change its casing. requestLoginData clears it.
     */
    private String loginId;

    /**
     * Built once by the first getRoles call and then returned as is.
     */
    private HashSet<String> roles;

    private HashSet<String> webRoles;

    /**
     * Holds the bind credentials. While it is null, openContext refuses to connect.
     */
    private Hashtable<String, String> env;

    /**
     * Default Constructor.
     *
     * @param description description of the this authentication provider.
     * @param uri the LDAP server URI
     * @param trustAll if true than trust all SSL certificates, on false trust only the default trusted certificates
     * @param defaultDomain optional domain name, used if not domain is provided by the login name
     */
    public LdapLoginProcessor( @Nonnull AuthenticationDescription description,
                               String uri,
                               boolean trustAll,
                               String defaultDomain )
    {
        super( description );
        if (StringFunctions.isEmpty( uri ))
        {
            uri = getDefaultUri();
        }
        this.uri = uri;
        this.trustAll = trustAll;
        // " CORP " gives "CORP\". A null or blank domain gives "", so the prefix can always be
        // prepended.
        this.defaultDomainPrefix = (defaultDomain==null || defaultDomain.trim().isEmpty()) ? "" : (defaultDomain.trim()+'\\');
    }

    @Override
    public @Nonnull String getLoginSource()
    {
        return "system";
    }

    /**
     * Creates a initial Hashtable for LdapContext class.
     *
     * @return Hashtable
     */
    public @Nonnull Hashtable<String, String> createEnvironment()
    {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        environment.put( Context.PROVIDER_URL, uri );
        // Anonymous by default, which is enough to read the root entry and search for a user's DN.
        // transferClientLoginData switches its copy to a simple bind.
        environment.put( Context.SECURITY_AUTHENTICATION, "none" );
        // Read timeout in milliseconds, so an unresponsive server fails the call after 5 seconds
        // instead of blocking the login.
        environment.put( "com.sun.jndi.ldap.read.timeout", "5000" );
        // The trust-all socket factory is used only for ldaps: URLs. For ldap: URLs the flag has
        // no effect.
        if( trustAll && uri.startsWith( "ldaps:" ) )
        {
            environment.put( "java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName() );
        }
        // Makes objectSid come back as a byte array instead of a string. findPrimaryGroup depends
        // on this for its byte parsing.
        environment.put( "java.naming.ldap.attributes.binary", "objectSid" );
        return environment;
    }

    @Override
    protected boolean transferClientLoginData( @Nonnull String userName,
                                               @Nonnull String password,
                                               @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response ) throws Exception
    {
        // In LDAP, a simple bind with an empty password is an unauthenticated bind and can succeed
        // without any password check. It is therefore refused before connecting.
        if( password.isEmpty() )
        {
            // an empty password is not accepted, request the login data again
            requestLoginData( request, response );
            return false;
        }

        // if no domain was set then add the default domain
        userName = userName.replace( '/', '\\' );
        // Slashes were turned into backslashes above, so "CORP/jdoe" and "CORP\jdoe" both keep
        // their domain. "jdoe" becomes "CORP\jdoe", or stays "jdoe" when no default domain is set.
        if( !userName.contains( "\\" ) )
        {
            userName = defaultDomainPrefix + userName;
        }

        env = createEnvironment();
        env.put( Context.SECURITY_AUTHENTICATION, "simple" );
        env.put( Context.SECURITY_PRINCIPAL, userName );
        env.put( Context.SECURITY_CREDENTIALS, password );
        try
        {
            // The context is opened only to test the bind and closed at once. openContext may
            // replace the principal in env with the user's full DN.
            openContext().close(); // establish context to confirm password
        }
        catch( AuthenticationException ex )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( ex );
            }
            // With env cleared, any later openContext call throws, so no context can be opened
            // with the rejected credentials.
            env = null;
            return true;
        }
        // Must be set before getRoles, which splits it into domain and account name.
        loginId = userName;
        getRoles();
        return true;
    }

    /**
     * Opens a context bound with the stored credentials. If the server rejects the principal as a
     * malformed name, an anonymous search looks up the person's DN by uid and the bind is retried
     * with that DN. Throws AuthenticationException if no login has been done, if a given DN is
     * invalid, or if no matching uid exists.
     */
    public InitialLdapContext openContext() throws NamingException
    {
        if( env == null )
        {
            throw new AuthenticationException( "Authentication not done yet" );
        }
        try
        {
            return new InitialLdapContext( env, null );
        }
        catch( InvalidNameException ex )
        {
            // try to find the full user name based on the login name
            String userName = env.get( Context.SECURITY_PRINCIPAL );
            // The limit of 2 keeps later backslashes in the user part. "CORP\jdoe" gives domain
            // "CORP" and user "jdoe"; "a\b\c" gives "a" and "b\c".
            String[] parts = userName.split( "\\\\", 2 );
            String domain = null;
            if( parts.length == 2 )
            {
                domain = parts[0];
                userName = parts[1];
            }
            // A value containing '=' cannot be resolved through the uid search, so it fails here.
            if( userName.contains( "=" ) )
            {
                // a distinguished name was given, but it is invalid
                LOGGER.debug( ex );
                throw new AuthenticationException( "Qualified name is invalid" );
            }
            Hashtable<String, String> startEnv = createEnvironment();
            InitialLdapContext startCtx = new InitialLdapContext( startEnv, null );
            try
            {
                SearchControls searchControls = new SearchControls();
                // No attributes are needed, only the DN of the match.
                searchControls.setReturningAttributes( new String[0] );
                searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
                // search in all naming context
                for( String naming : LdapUtils.getNamingContexts( startCtx ) )
                {
                    // With a domain, only naming contexts whose first dc equals it are searched, for
                    // example "dc=corp,dc=example" for "CORP". Without a domain, every context is
                    // searched.
                    if( domain != null && !isInDomain( naming, domain ) )
                    {
                        // generate the domain for that naming context and compare with the requested domain
                        continue;
                    }
                    String filter = "(&(objectClass=person)(uid=" + LdapUtils.escapeFilterValue( userName ) + "))";
                    LOGGER.debug( "LDAP search: " + filter + " in " + naming );
                    NamingEnumeration<SearchResult> results = startCtx.search( naming, filter, searchControls );
                    // The first hit in the first context searched wins, and any further hits are
                    // ignored.
                    if( results.hasMoreElements() )
                    {
                        String dn = results.nextElement().getNameInNamespace();
                        // an enumeration left open keeps the connection open after close
                        results.close();
                        LOGGER.debug( "InvalidName fallback, retrieved fullname: " + dn );
                        if( dn != null )
                        {
                            // Storing the DN in env means later calls such as getRoles bind with it
                            // directly and skip this fallback.
                            env.put( Context.SECURITY_PRINCIPAL, dn );
                            return new InitialLdapContext( env, null );
                        }
                    }
                }
                // Also reached when the server publishes no naming contexts.
                throw new AuthenticationException( "UID not found" );
            }
            finally
            {
                startCtx.close();
            }
        }
    }



    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // Clearing loginId makes getLoginID report no login while new credentials are requested.
        loginId = null;
        super.requestLoginData( request, response );
    }

    @Override
    public String getLoginID()
    {
        return loginId;
    }

    @Override
    public boolean isWebUserInRole( String group )
    {
        // Role checks ignore case. The lowercase copy is built once from getRoles and not
        // refreshed.
        if( webRoles == null )
        {
            webRoles = new HashSet<>();
            for( String role : getRoles() )
            {
                webRoles.add( role.toLowerCase() );
            }
        }
        return webRoles.contains( group.toLowerCase() );
    }

    /**
     * Computes the roles once. First come the memberOf groups, the primary group and all nested
     * groups of the sAMAccountName match, each as DN and as login name. Then come posixGroup
     * memberships found by memberUid, lowercased. A failure is logged at debug level and keeps the
     * roles collected so far.
     */
    @Override
    public @Nonnull Set<String> getRoles()
    {
        if( roles == null )
        {
            roles = new HashSet<>();
            InitialLdapContext ctx = null;
            try
            {
                ctx = openContext();
                SearchControls searchControls = new SearchControls();
                searchControls.setReturningAttributes( new String[]{"memberOf",
                                                                    "primaryGroupId",
                                                                    "sAMAccountName",
                                                                    "mail",
                                                                    "givenName",
                                                                    "sn",
                                                                    "objectSid"} );
                searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

                // "CORP\jdoe" gives uid "jdoe" and domain "CORP", while a name without a backslash
                // searches all naming contexts. If loginId is null, the NullPointerException is
                // caught below and the role set stays empty.
                int idx = loginId.indexOf( '\\' );
                String uid = idx >= 0 ? loginId.substring( idx + 1 ) : loginId;
                String domain = idx >= 0 ? loginId.substring( 0, idx ) : null;
                SearchResult match = null;
                String searchFilter = "(&(objectCategory=person)(sAMAccountName=" + LdapUtils.escapeFilterValue( uid ) + "))";
                // search in all naming context
                for( String naming : LdapUtils.getNamingContexts( ctx ) )
                {
                    if( domain != null && !isInDomain( naming, domain ) )
                    {
                        // generate the domain for that naming context and compare with the requested domain
                        continue;
                    }
                    LOGGER.debug( "LDAP search: " + searchFilter + " in " + naming );
                    NamingEnumeration<SearchResult> results = ctx.search( naming, searchFilter, searchControls );
                    if( results.hasMoreElements() )
                    {
                        SearchResult result = results.nextElement();
                        // an enumeration left open keeps the connection open after close
                        results.close();
                        Attributes attrs = result.getAttributes();
                        Attribute sAMAccountName = attrs.get( "sAMAccountName" );
                        if( sAMAccountName != null )
                        {
                            Object accountName = sAMAccountName.get();
                            if( accountName != null )
                            {
                                // The login is recased only when the naming context converts to
                                // exactly the entered domain. For example, "DC=CORP,DC=local" with
                                // "corp" gives "CORP\" plus the directory's account name. A
                                // context such as "corp.example.com" never equals a single label.
                                String name = dnToLoginName( naming );
                                if( name != null )
                                {
                                    if( name.equalsIgnoreCase( domain ) )
                                    {
                                        // update server name casing
                                        loginId = name + '\\' + accountName;
                                    }
                                }
                            }
                        }

                        Set<String> tmpRoles = new HashSet<>();
                        Attribute memberOf = attrs.get( "memberOf" );
                        if( memberOf != null )
                        {
                            // Each value is a group DN and keeps its original casing.
                            NamingEnumeration<?> allMemberOf = memberOf.getAll();
                            while( allMemberOf.hasMoreElements() )
                            {
                                String group = allMemberOf.nextElement().toString();
                                LOGGER.debug( "memberOf group: " + group );
                                tmpRoles.add( group );
                            }
                        }
                        Attribute primaryGroupIdAttr = attrs.get( "primaryGroupId" );
                        if( primaryGroupIdAttr != null )
                        {
                            // primaryGroupId is only a relative id. It needs the user's objectSid
                            // to form the group's full SID.
                            String primaryGroupId = primaryGroupIdAttr.get().toString();
                            Attribute objectSid = attrs.get( "objectSid" );
                            if( objectSid != null )
                            {
                                byte[] sidBytes = (byte[])objectSid.get();
                                String primaryGroup = findPrimaryGroup( ctx, naming, Integer.parseInt( primaryGroupId ),
                                                                        sidBytes );
                                LOGGER.debug( "primaryGroup: " + primaryGroup );
                                if( primaryGroup != null )
                                {
                                    tmpRoles.add( primaryGroup );
                                }
                            }
                        }
                        // tmpRoles is the start set and also receives every nested group, so it
                        // doubles as the visited set.
                        collectNestedGroups( ctx, naming, tmpRoles, roles );
                        // If several naming contexts contain the account, the last one found
                        // supplies the synced user data.
                        match = result;
                    }
                    else
                    {
                        LOGGER.debug( "User data not found for: '" + searchFilter + "' in '" + naming + '\'' );
                    }
                }
                // A uid that is a DN is reduced to its uid RDN value. Without a uid RDN the result
                // is null and the posix search is skipped. A non-DN value containing '=' throws
                // and ends the lookup in the catch below.
                String posixUid = uid;
                if( posixUid.contains( "=" ) )
                {
                    posixUid = getRdnValue( posixUid, "uid" );
                }

                if( posixUid != null )
                {
                    // This search is not limited by domain, and its group names are lowercased,
                    // unlike the memberOf groups.
                    String searchFilterPosix = "(&(objectClass=posixGroup)(memberUid=" + LdapUtils.escapeFilterValue( posixUid ) + "))";
                    for( String naming : LdapUtils.getNamingContexts( ctx ) )
                    {
                        LOGGER.debug( "LDAP search: " + searchFilterPosix + " in " + naming );
                        NamingEnumeration<SearchResult> results = ctx.search( naming, searchFilterPosix, searchControls );

                        while( results.hasMoreElements() )
                        {
                            SearchResult result = results.nextElement();
                            roles.add( dnToLoginName( result.getNameInNamespace() ).toLowerCase() );
                        }
                    }
                }
                // User data is synced only when the account was found by sAMAccountName.
                if( match != null )
                {
                    syncUserData( match );
                }
            }
            catch( Exception e )
            {
                // The lookup stops at the first failure, but the roles found so far are kept and
                // the login is not rejected.
                LOGGER.debug( e );
            }
            finally
            {
                LdapUtils.close( ctx );
            }
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Groups: " + roles );
            }
        }
        return roles;
    }

    /**
     * Updates the name and email of a newly created user account with the data of the LDAP search result.
     *
     * @param match the found ldap search result
     * @throws NamingException if one name is invalid
     */
    private void syncUserData( @Nonnull SearchResult match ) throws NamingException
    {
        Attributes attrs = match.getAttributes();
        GUID id = getUserAccountID();
        // Only new accounts get name and mail from the directory, so an existing account's data is
        // never overwritten.
        if( id != null && isNewUser() )
        {
            String firstName = null;
            String lastname = null;
            String email = null;

            // Fallback when givenName or sn is missing: the cn is split at its last blank. "Mary
            // Ann Lee" gives first name "Mary Ann" and last name "Lee", and a single word becomes
            // the last name only.
            String name = dnToLoginName( match.getName() );
            if( name != null && !StringFunctions.isEmpty( name ) )
            {
                int blank = name.lastIndexOf( ' ' );
                if( blank >= 0 )
                {
                    firstName = name.substring( 0, blank ).trim();
                    lastname = name.substring( blank ).trim();
                }
                else
                {
                    lastname = name;
                }
            }
            // Directory attributes, when present, override the split values.
            Attribute first = attrs.get( "givenName" );
            if( first != null )
            {
                firstName = first.get().toString();
            }
            Attribute last = attrs.get( "sn" );
            if( last != null )
            {
                lastname = last.get().toString();
            }
            Attribute mail = attrs.get( "mail" );
            if( mail != null )
            {
                email = mail.get().toString();
            }

            MutableUserData userData = new MutableUserData();
            // Fields that are still null are not put, so only values that were found are sent to
            // the user manager.
            if( email != null )
            {
                userData.put( UsersAndGroups.FIELD_EMAIL, email );
            }
            if( firstName != null )
            {
                userData.put( UsersAndGroups.FIELD_FIRSTNAME, firstName );
            }
            if( lastname != null )
            {
                userData.put( UsersAndGroups.FIELD_LASTNAME, lastname );
            }
            UserManager.getInstance().updateUserData( id, userData );
        }
    }

    /**
     * Compare the given naming value with the expected domain.
     *
     * @param naming the naming context for example dc=my,dc=example,dc=de
     * @param domain the requested domain name, for example my
     * @return true if the naming context is the correct domain using the domain='my'
     */
    private boolean isInDomain( String naming, String domain )
    {
        // Only the first RDN is compared, and only if it is a dc. "dc=corp,dc=example" matches
        // "CORP" in any case, while "ou=x,dc=corp" never matches.
        if( !naming.toLowerCase().startsWith( "dc=" ) )
        {
            return false;
        }
        int nextComp = naming.indexOf( ',' );
        String dc = nextComp == -1 ? naming.substring( 3 ) : naming.substring( 3, nextComp );
        if( dc.equalsIgnoreCase( domain ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Collect all groups given by the memberOf attribute recursive.
     *
     * @param ctx the ldap context, used to call nested searches
     * @param rootNode the root node to search in
     * @param memberOf the memberOf attribute, can be more than one entry
     * @param groups the result list where all groups are added to
     * @throws NamingException if the search call fails
     */
    private void collectNestedGroups( InitialLdapContext ctx,
                                      String rootNode,
                                      Set<String> memberOf,
                                      Set<String> groups ) throws NamingException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes( new String[]{"memberOf"} );
        searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
        // Breadth-first walk. currentGroups holds the groups to expand, and nextGroups collects the
        // parents found in this round. Keeping the two apart avoids adding to currentGroups while
        // iterating it.
        Set<String> nextGroups = new HashSet<>();
        Set<String> currentGroups = new HashSet<>( memberOf );
        while( !currentGroups.isEmpty() )
        {
            for( Iterator<String> it = currentGroups.iterator(); it.hasNext(); )
            {
                String group = it.next();
                addRole( group, groups );
                addRole( dnToLoginName( group ), groups );
                it.remove();
                // Groups are found only under rootNode. A parent in another naming context is
                // added as a role but not expanded further.
                String searchFilter = "(&(distinguishedName=" + LdapUtils.escapeFilterValue( group ) + ")(objectCategory=group))";
                LOGGER.debug( "LDAP search: " + searchFilter );
                NamingEnumeration<SearchResult> results = ctx.search( rootNode, searchFilter, searchControls );

                while( results.hasMoreElements() )
                {
                    Attribute memberOfAttribute = results.nextElement().getAttributes().get( "memberOf" );
                    if( memberOfAttribute != null )
                    {
                        NamingEnumeration<?> allMemberOf = memberOfAttribute.getAll();
                        while( allMemberOf.hasMoreElements() )
                        {
                            String name = allMemberOf.nextElement().toString();
                            // memberOf acts as the visited set, so a group cycle or a group
                            // reached twice is expanded only once.
                            if( !memberOf.contains( name ) )
                            {
                                LOGGER.debug( "memberOf group: " + name );
                                nextGroups.add( name );
                                memberOf.add( name );
                                addRole( name, groups );
                                addRole( dnToLoginName( name ), groups );
                            }
                            else
                            {
                                LOGGER.debug( "memberOf recursion found: " + name );
                            }
                        }
                    }
                    else
                    {
                        LOGGER.debug( "memberOf is null" );
                    }
                }
            }
            currentGroups.addAll( nextGroups );
            nextGroups.clear();
        }
    }

    /**
     * Add the role name only if it is under a specific limit.
     *
     * @param group the group to add
     * @param groups the list of groups
     */
    private void addRole( String group, Set<String> groups )
    {
        // Names longer than 100 characters are dropped, for the DN form and the login name form
        // alike.
        if( group.length() <= 100 )
        {
            groups.add( group );
        }
    }

    /**
     * Get the value of a RDN by its attribute name like it is done for groups listed by the 'memberUid' attribute of a group.
     *
     * @param dn the distinguishing name
     * @param rdnName the rdn name, for example 'uid'
     * @return the rdn value, for example value '123xyz' for uid=123xyz
     * @throws InvalidNameException if the uid does not identify by distinguished name.
     */
    private @Nullable String getRdnValue( String dn, String rdnName ) throws InvalidNameException
    {
        // Throws InvalidNameException when dn is not a valid DN.
        LdapName ldapName = new LdapName( dn );
        String searchedRdn = rdnName + "=";
        // LdapName indexes from the rightmost RDN, so counting down checks the leftmost first.
        // "uid=jdoe,ou=people,dc=example" gives "jdoe". rdnName must be lowercase because only the
        // RDN is lowercased for the comparison.
        for( int i = ldapName.size() - 1; i >= 0; i-- )
        {
            String rdn = ldapName.get( i );
            if( rdn.toLowerCase().startsWith( searchedRdn ) )
            {
                return rdn.substring( searchedRdn.length() );
            }
        }
        return null;
    }

    /**
     * Builds the textual SID of the primary group and returns its DN, or null if no group under dc
     * has it. The bytes are read as follows: byte 0 is the revision, byte 1 the sub-authority
     * count, bytes 2 to 7 the authority, then 4-byte sub-authorities.
     */
    private String findPrimaryGroup( InitialLdapContext ctx, String dc, int primaryGroupId, byte[] sid )
        throws NamingException
    {
        StringBuilder builder = new StringBuilder( "S-" );
        builder.append( sid[0] );
        // Example: a count of 5 means four sub-authorities are copied from the user's SID, and
        // primaryGroupId replaces the fifth.
        int count = sid[1] & 0xFF;
        long authority = 0;
        for( int i = 2; i <= 7; i++ )
        {
            // The authority is big-endian. Bytes 0 0 0 0 0 5 give 5.
            authority |= ((long)sid[i]) << (8 * (5 - (i - 2)));
        }
        builder.append( "-" ).append( authority );

        int pos = 8;
        // Each sub-authority is little-endian. Bytes 15 00 00 00 (hex) give 21.
        for( int i = 0; i < count - 1; i++ )
        {
            long rid = 0;
            for( int j = 0; j < 4; j++ )
            {
                rid |= ((long)(sid[pos++] & 0xff)) << (8 * j);
            }
            builder.append( "-" ).append( rid );
        }
        builder.append( "-" ).append( primaryGroupId );

        String searchPrimary = "(&(objectCategory=group)(objectSID=" + builder + "))";
        SearchControls primControls = new SearchControls();
        primControls.setReturningAttributes( new String[]{"distinguishedName"} );
        primControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

        LOGGER.debug( "LDAP search: " + searchPrimary + " in " + dc );
        NamingEnumeration<SearchResult> primResults = ctx.search( dc, searchPrimary, primControls );

        if( primResults.hasMoreElements() )
        {
            Attribute dn = primResults.nextElement().getAttributes().get( "distinguishedName" );
            // an enumeration left open keeps the connection open after the context is closed
            primResults.close();
            return dn.get().toString();
        }
        return null;
    }

    public static String getDefaultUri()
    {
        if( defaultUri != null )
        {
            return defaultUri;
        }
        String discovery = discoverServer();
        String ldapUri;
        if( discovery != null )
        {
            ldapUri = "ldap://" + discovery + '/';
        }
        else
        {
            String logonServer = System.getenv( "LOGONSERVER" );
            if( logonServer != null )
            {
                ldapUri = "ldap:" + logonServer.replace( '\\', '/' ) + '/';
            }
            else
            {
                ldapUri = "ldap://localhost:389/";
            }
            LOGGER.debug( "Default LDAP url: " + ldapUri );
        }
        defaultUri = ldapUri;
        return ldapUri;
    }

    /**
     * Try to discover the LDAP server using the DNS settings of the host operating system.
     *
     * @return the server host and port for example 'localhost:389'
     */
    static String discoverServer()
    {
        // Address order decides. The first address whose host name has a domain is used, and the
        // _ldap._tcp SRV record of that domain names the server. Returns null if a host name has
        // no domain even after the PTR lookup, if every address lacks the SRV record, or on any
        // other failure.
        DirContext initialContext = null;
        try
        {
            Hashtable<String, String> env = new Hashtable<>();
            env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory" );
            initialContext = new InitialDirContext( env );
            InetAddress[] hostAdresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
            NameNotFoundException nameException = null;
            for( InetAddress addr : hostAdresses )
            {
                try
                {
                    String hostname = addr.getCanonicalHostName();
                    LOGGER.debug( "Canonical Host Name: " + hostname );
                    // getCanonicalHostName returns the literal address when it finds no name, so a
                    // PTR lookup is tried instead.
                    if( hostname.equals( addr.getHostAddress() ) )
                    {
                        hostname = reverseLookup( initialContext, addr );
                        LOGGER.debug( "DNS PTR: " + hostname );
                    }
                    // The domain is everything after the first dot, so "host.corp.example.com"
                    // gives "corp.example.com".
                    int domainStart = hostname.indexOf( '.' );
                    if( domainStart < 0 )
                    {
                        hostname = reverseLookup( initialContext, addr );

                        LOGGER.debug( "DNS PTR: " + hostname );
                        domainStart = hostname.indexOf( '.' );
                        if( domainStart < 0 )
                        {
                            // A name without a domain ends discovery for all remaining addresses.
                            return null;
                        }
                    }

                    String domain = hostname.substring( domainStart + 1 );
                    Attributes attrs = initialContext.getAttributes( "_ldap._tcp." + domain, new String[]{"SRV"} );
                    // Only the first SRV record is used, and priority and weight are ignored. Its
                    // data reads "priority weight port target", so "0 100 389
                    // dc1.corp.example.com." gives "dc1.corp.example.com:389".
                    Attribute srv = attrs.getAll().nextElement();
                    String[] parts = srv.get().toString().split( " " );
                    String server = parts[3];
                    if( server.endsWith( "." ) )
                    {
                        server = server.substring( 0, server.length() - 1 );
                    }
                    return server + ':' + parts[2]; // return <host>:<port>
                }
                catch( NameNotFoundException e )
                {
                    // A missing name lets the loop try the next address. If none succeeds, the
                    // first exception is rethrown with the others attached. Any other exception
                    // stops the loop at once.
                    if( nameException == null )
                    {
                        nameException = e;
                    }
                    else
                    {
                        nameException.addSuppressed( e );
                    }
                }
            }
            if( nameException != null )
            {
                throw nameException;
            }
        }
        catch( Exception e )
        {
            LOGGER.error( e );
        }
        finally
        {
            LdapUtils.close( initialContext );
        }
        return null;
    }

    /**
     * Do a PTR lookup using the address for example 4.113.0.203.in-addr.arpa.
     *
     * @param initialContext the dns context
     * @param addr the address to lookup
     * @return the real host name
     * @throws Exception if not found
     */
    private static String reverseLookup( DirContext initialContext, InetAddress addr ) throws Exception
    {
        String hostname = addr.getCanonicalHostName();
        // A resolved name containing a dot after its first character is returned without a DNS
        // query.
        if( !hostname.equals( addr.getHostAddress() ) && hostname.indexOf( '.' ) > 0 )
        {
            // found a real hostname with or without a domain
            return hostname;
        }

        // Expects a four-part IPv4 address. An address in any other form makes the indexing throw.
        String[] parts = addr.getHostAddress().split( "\\." );
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append( parts[3] ).append( '.' );
        nameBuilder.append( parts[2] ).append( '.' );
        nameBuilder.append( parts[1] ).append( '.' );
        nameBuilder.append( parts[0] ).append( ".in-addr.arpa." );
        Attributes ptr = initialContext.getAttributes( nameBuilder.toString(), new String[]{"PTR"} );
        return ptr.get( "PTR" ).get().toString();
    }

    /**
     * Create a login name from a distinguished name.
     *
     * @param dn the distinguished name
     * @return the login name, for example 'SomeDomain\\username'
     * @throws InvalidNameException if the name is no dn
     */
    private static String dnToLoginName( String dn ) throws InvalidNameException
    {
        // Throws InvalidNameException when dn is not a valid DN.
        LdapName name = new LdapName( dn );
        String dnName = null;
        String domainName = null;
        // get(size - 1) is the leftmost RDN, so the DN is read left to right. "CN=John
        // Smith,OU=Users,DC=corp,DC=example,DC=com" gives "corp.example.com\John Smith".
        for( int i = name.size() - 1; i >= 0; i-- ) // extract the names from the tail
        {
            String rdn = name.get( i );
            String rdnLower = rdn.toLowerCase();
            if( dnName == null && rdnLower.startsWith( "cn=" ) )
            {
                dnName = rdn.substring( 3 );
                continue;
            }
            if( rdnLower.startsWith( "dc=" ) )
            {
                String dc = rdn.substring( 3 );
                // A later dc of exactly "local" stops the domain, so "DC=corp,DC=local" gives
                // "corp". The check is case-sensitive, and a leading "local" is kept.
                if( domainName == null )
                {
                    domainName = dc;
                }
                else if( dc.equals( "local" ) )
                {
                    // do not use .local as domain
                    break;
                }
                else
                {
                    domainName = domainName + '.' + dc;
                }
            }
        }
        // Returns the domain alone without a cn, the cn alone without a dc, and null for a DN with
        // neither, such as "OU=Users".
        if( domainName != null )
        {
            if( dnName != null )
            {
                return domainName + "\\" + dnName;
            }
            return domainName;
        }
        return dnName;
    }
}
