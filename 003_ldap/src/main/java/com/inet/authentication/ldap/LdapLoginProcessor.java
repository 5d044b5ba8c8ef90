/*
 * Authenticates a web login by binding to an LDAP server with the user's own credentials, then
 * reads that user's directory entry to collect group names as roles plus name and mail fields for
 * the user record. transferClientLoginData drives the flow: it normalizes the login, gets a
 * context through connectContext (one server after another or all at once on a parallel stream),
 * stores loginId and calls loadGroups, which searches each search base, gathers direct, primary
 * and posix groups and expands nesting through collectGroups. The instance keeps per-login state
 * (loginId, roles, names, email) that getLoginID, getRoles, isWebUserInRole and createNewUserData
 * read, so they reflect a login only after transferClientLoginData has run. Server URLs come from
 * parseLdapUrls, which falls back to a statically cached set built from DNS SRV records, the
 * LOGONSERVER variable or localhost.
 */
package com.inet.authentication.ldap;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.utils.TrustAllSSLSocketFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.naming.InvalidNameException;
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

/**
 * Login processor that authenticates users against LDAP servers.
 */
@SuppressFBWarnings(value = "LDAP_INJECTION", justification = "user input is escaped via LdapUtils.escapeFilterValue")
public class LdapLoginProcessor extends BasicLoginProcessor implements LoginRoles {

    /**
     * True unless the connect mode is exactly "parallel"; null or any other value makes
     * transferClientLoginData try the servers one after another in set order.
     */
    private final boolean sequentialLookup;

    /**
     * Server URLs from parseLdapUrls; in sequential mode their iteration order decides which
     * server is contacted first.
     */
    private final Set<String> ldapUrls;

    /**
     * Only takes effect for ldaps URLs, where buildEnvironment installs TrustAllSSLSocketFactory
     * as the JNDI socket factory.
     */
    private final boolean trustAllSsl;

    /**
     * Either empty or the trimmed domain plus one backslash, e.g. " CORP " becomes "CORP\"; it is
     * put in front of logins that carry no domain.
     */
    private final String domainPrefix;

    /**
     * Login as bound, later possibly replaced in loadGroups by msDS-PrincipalName or
     * DOMAIN\sAMAccountName; requestLoginData sets it to null, and it is not assigned when no
     * server accepts the login.
     */
    private String loginId;

    /**
     * Group names found for the user (full DN, NT form and cn); null means not loaded yet, and
     * only then does loadGroups search, so a set created earlier by getRoles stops that search.
     */
    private HashSet<String> roles;

    /**
     * Lower-cased copy of roles, built on the first isWebUserInRole call and not rebuilt
     * afterwards.
     */
    private HashSet<String> lowerCaseRoles;

    /**
     * Set by loadUserNames from the entry's relative name and overridden by givenName when that
     * attribute exists.
     */
    private String firstName;

    /**
     * Last word of the entry's relative name, overridden by sn when that attribute exists.
     */
    private String lastName;

    /**
     * Taken from the mail attribute; stays null when the entry has none, and createNewUserData
     * then leaves the field out.
     */
    private String email;

    /**
     * Optional service account; when empty, searches bind anonymously and connectContext returns
     * the user's own context instead of the search context.
     */
    private String bindUser;

    /**
     * Kept in encrypted form; buildEnvironment decrypts it with Encryption.decrypt each time an
     * environment is built.
     */
    private String bindPassword;

    /**
     * Handed to LdapUtils.resolveSearchBases together with a live context to get the base DNs that
     * are searched.
     */
    private String searchBases;

    /**
     * Optional RDN sequence put in front of each base DN for user searches, e.g. "OU=Users" with
     * base "DC=corp,DC=local" searches "OU=Users,DC=corp,DC=local"; group searches use the plain
     * base.
     */
    private String userOu;

    /**
     * Optional RDN sequence that, joined with a base DN, limits which groups collectGroups records
     * as roles.
     */
    private String groupSuffix;

    /**
     * Process-wide cache filled on the first getDefaultLdapUrls call; every later call returns
     * this same set instance.
     */
    private static Set<String> defaultLdapUrls;

    /**
     * Create a new login processor.
     * 
     * @param description description instance
     */
    public LdapLoginProcessor( AuthenticationDescription description, String urls, @Nullable String connectMode, boolean trustAllSsl, String domain, String bindUser, String bindPassword, @Nullable String searchBases, @Nullable String userOu, @Nullable String groupSuffix )
    {
        super( description );

        this.ldapUrls = parseLdapUrls( urls );
        this.sequentialLookup = !"parallel".equals( connectMode );
        this.trustAllSsl = trustAllSsl;
        this.domainPrefix = domain == null || domain.trim().isEmpty() ? "" : domain.trim() + "\\";
        // The bind password is stored as given and only decrypted when buildEnvironment runs.
        this.bindUser = bindUser;
        this.bindPassword = bindPassword;
        this.searchBases = searchBases;
        this.userOu = userOu;
        this.groupSuffix = groupSuffix;
    }

    /**
     * Parse the list of LDAP-URLs.
     * 
     * @param urlsStr the coded list with LDAP-URLs.
     * @return a list with urls, never null
     */
    public static @Nonnull Set<String> parseLdapUrls( String urlsStr )
    {
        // Empty input or an empty JSON array falls back to the default URLs, which may start DNS
        // discovery on first use.
        if( StringFunctions.isEmpty( urlsStr ) || "[]".equals( urlsStr ) )
        {
            return getDefaultLdapUrls();
        }
        else if( urlsStr.startsWith( "[[" ) ) // old format [ [url, type], [url, type], ...]
        {
            List<List<String>> decodedUrls = new Json().fromJson( urlsStr, new JsonParameterizedType( List.class, new Type[]{ List.class } ) );
            LinkedHashSet<String> urls = new LinkedHashSet<>();
            for( List<String> decodedUrl : decodedUrls )
            {
                urls.add( decodedUrl.get( 0 ) );
            }
            return urls;
        }
        else if( urlsStr.startsWith( "[" ) ) // new format [url, url, ...]
        {
            // New format decodes straight into a LinkedHashSet, so duplicate URLs collapse and the
            // listed order is kept.
            return new Json().fromJson( urlsStr, LinkedHashSet.class );
        }
        else // default is single url
        {
            // Any other text is taken as one URL; the returned singleton set cannot be modified.
            return Collections.singleton( urlsStr );
        }
    }

    /**
     * Every login handled by this processor reports "system" as its source.
     */
    @Override
    public @Nonnull String getLoginSource()
    {
        return "system";
    }

    /**
     * Builds the JNDI settings for one server URL, binding with the configured account or
     * anonymously when none is set. Login callers overwrite the three security entries with the
     * user's credentials, while connectContext uses the result as built for its search context, so
     * that search runs as the bind account. Marking objectSid as binary makes it arrive as byte[],
     * which the cast in loadGroups depends on.
     */
    @SuppressFBWarnings(value = "LDAP_ANONYMOUS", justification = "only base settings")
    public @Nonnull Hashtable<String, String> buildEnvironment( String url )
    {
        Hashtable<String, String> env = new Hashtable<>();

        env.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        env.put( javax.naming.Context.PROVIDER_URL, url );

        if( StringFunctions.isEmpty( this.bindUser ) )
        {
            env.put( javax.naming.Context.SECURITY_AUTHENTICATION, "none" );
        }
        else
        {
            env.put( javax.naming.Context.SECURITY_AUTHENTICATION, "simple" );
            env.put( javax.naming.Context.SECURITY_PRINCIPAL, this.bindUser );
            env.put( javax.naming.Context.SECURITY_CREDENTIALS, Encryption.decrypt( this.bindPassword ) );
        }

        // read timeout of 5 seconds for LDAP responses
        env.put( "com.sun.jndi.ldap.read.timeout", "5000" );

        // The socket factory is only replaced for ldaps URLs; plain ldap URLs keep the default one
        // even when trustAllSsl is set.
        if( trustAllSsl && url.startsWith( "ldaps:" ) )
        {
            env.put( "java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName() );
        }

        // return objectSid as byte array
        env.put( "java.naming.ldap.attributes.binary", "objectSid" );
        return env;
    }

    /**
     * Authenticates by binding as the user. It returns false only after asking again for an empty
     * password; every other outcome, including a rejected password or no reachable server, returns
     * true, and only a set loginId marks success. In sequential mode, NamingExceptions other than
     * authentication and communication errors propagate to the caller.
     */
    @Override
    protected boolean transferClientLoginData( @Nonnull String login, @Nonnull String password, @Nonnull HttpServletRequest req,
                                               @Nonnull HttpServletResponse resp ) throws Exception
    {
        // an empty password requests the login data again
        if( password.isEmpty() )
        {
            // requestLoginData also clears loginId, so the earlier user is not reported.
            requestLoginData( req, resp );
            return false;
        }

        // add the default domain
        login = login.replace( '/', '\\' );
        if( !login.contains( "\\" ) )
        {
            login = domainPrefix + login;
        }

        InitialLdapContext context = null;

        // try the LDAP servers one after another or in parallel
        if( sequentialLookup )
        {
            for( String url : ldapUrls )
            {
                LOGGER.debug( url );

                // The user's login and password replace the bind account from buildEnvironment, so
                // the bind itself checks the user's password.
                Hashtable<String, String> env = buildEnvironment( url );
                env.put( javax.naming.Context.SECURITY_AUTHENTICATION, "simple" );
                env.put( javax.naming.Context.SECURITY_PRINCIPAL, login );
                env.put( javax.naming.Context.SECURITY_CREDENTIALS, password );

                try
                {
                    context = connectContext( env );
                    // The first server that accepts the bind ends the loop; the remaining URLs are
                    // not contacted.
                    break;
                }
                catch( javax.naming.AuthenticationException e )
                {
                    LOGGER.debug( e );
                    // A rejected password on one server ends the attempt without trying the other
                    // servers.
                    return true; // mark this as handled
                }
                catch( javax.naming.CommunicationException e )
                {
                    // Only communication failures move on to the next URL.
                    LOGGER.debug( e );
                }
            }
        }
        else
        {
            // The lambda needs an effectively final copy of the normalized login.
            final String fLogin = login;
            // Every server is bound at once; each successful bind emits one context, and any
            // NamingException, a rejected password included, only drops that server from the
            // result.
            context = ldapUrls.parallelStream().<InitialLdapContext>mapMulti( ( url, consumer ) -> {
                LOGGER.debug( url );

                Hashtable<String, String> env = buildEnvironment( url );
                env.put( javax.naming.Context.SECURITY_AUTHENTICATION, "simple" );
                env.put( javax.naming.Context.SECURITY_PRINCIPAL, fLogin );
                env.put( javax.naming.Context.SECURITY_CREDENTIALS, password );

                try
                {
                    consumer.accept( connectContext( env ) );
                }
                catch( NamingException e )
                {
                    LOGGER.debug( e );
                }
            } ).reduce( ( kept, other ) -> {
                // only one context is used, the others are closed
                LdapUtils.close( other );
                // Every context other than the kept one is closed, so at most one connection
                // leaves this stream.
                return kept;
            } ).orElse( null );
        }

        // Null when no parallel bind succeeded, or in sequential mode when every server had a
        // communication error or the URL set was empty.
        if( context == null )
        {
            // no server accepted the login
            return true; // mark this as handled
        }

        // Must be set before loadGroups, which splits it into domain and account name and may
        // rewrite it.
        this.loginId = login;

        // Besides the roles this also fills first name, last name and email; it does nothing when
        // roles already exist.
        loadGroups( context );

        // Roles and names have been copied into fields by now, so the connection is no longer
        // needed.
        context.close();

        return true;
    }

    /**
     * Try to create a new Context. If the principal is not a valid name, the user is searched by its uid and the bind
     * is repeated with the found DN.
     *
     * @param env the LDAP connect environment
     * @return the new context
     * @throws NamingException on error
     */
    private @Nonnull InitialLdapContext connectContext( @Nonnull Hashtable<String, String> env ) throws NamingException
    {
        if( env == null )
        {
            throw new javax.naming.AuthenticationException( "Authentication not done yet" );
        }
        try
        {
            // A direct bind with the principal as given; only an InvalidNameException leads to the
            // uid search below.
            return new InitialLdapContext( env, null );
        }
        catch( InvalidNameException e )
        {
            String securityPrincipal = env.get( javax.naming.Context.SECURITY_PRINCIPAL );
            String domainName;
            String[] fields = securityPrincipal.split( "\\\\", 2 );
            if( fields.length == 2 )
            {
                domainName = fields[0];
                securityPrincipal = fields[1]; // use the sAMAccountName
            }
            else
            {
                domainName = null;
            }
            // A name with "=" is treated as a DN the server already refused, so no uid search is
            // tried for it.
            if( securityPrincipal.contains( "=" ) )
            {
                LOGGER.debug( e );
                throw new javax.naming.AuthenticationException( "Qualified name is invalid" );
            }
            // context with the base settings (bind user if configured) for the user search
            Hashtable<String, String> searchEnv = buildEnvironment( env.get( javax.naming.Context.PROVIDER_URL ) );
            // Bound as the bind account or anonymously, never as the user being checked.
            InitialLdapContext searchContext = new InitialLdapContext( searchEnv, null );
            boolean keepSearchContext = false;
            try
            {
                SearchControls searchControls = new SearchControls();
                // An empty attribute list returns no attributes; only the entry's DN is needed.
                searchControls.setReturningAttributes( new String[0] );
                searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
                // search the user in each search base
                boolean domainMatched = false;
                for( String baseDn : LdapUtils.resolveSearchBases( searchContext, this.searchBases ) )
                {
                    // With a domain, only bases whose first RDN is dc=<domain> are searched, as
                    // checked by matchesDomain.
                    if( domainName != null && !matchesDomain( baseDn, domainName ) )
                    {
                        continue;
                    }
                    domainMatched = true;
                    String ou = baseDn;
                    if( !StringFunctions.isEmpty( this.userOu ) )
                    {
                        ou = this.userOu + ',' + ou;
                    }
                    String filter = "(&(objectClass=person)(uid=" + LdapUtils.escapeFilterValue( securityPrincipal ) + "))";
                    LOGGER.debug( "LDAP search: " + filter + " in " + ou );
                    NamingEnumeration<SearchResult> result = searchContext.search( ou, filter, searchControls );
                    if( result.hasMoreElements() )
                    {
                        // Only the first match in a base is used.
                        SearchResult searchResult = result.nextElement();
                        // an enumeration left open keeps the connection open after close
                        result.close();
                        String newPrincipal = searchResult.getNameInNamespace();
                        LOGGER.debug( "Retrieved fullname via search: " + newPrincipal );
                        if( newPrincipal != null )
                        {
                            // The rebind uses the found DN with the user's password, so a wrong
                            // password fails here with an AuthenticationException.
                            env.put( javax.naming.Context.SECURITY_PRINCIPAL, newPrincipal );
                            InitialLdapContext context = new InitialLdapContext( env, null );
                            if( StringFunctions.isEmpty( this.bindUser ) )
                            {
                                // Without a bind account the user's context is returned, and the
                                // finally block closes the search context.
                                return context;
                            }
                            // with a bind user, the bind user's context is returned
                            context.close();
                            keepSearchContext = true;
                            // The user bind has already proven the password; keepSearchContext
                            // stops the finally block from closing the context handed back, which
                            // the caller then closes.
                            return searchContext;
                        }
                    }
                }
                // A base matched the domain but held no matching uid; both failures end as
                // AuthenticationException, which sequential mode treats as a rejected login.
                if( domainMatched )
                {
                    throw new javax.naming.AuthenticationException( "UID not found" );
                }
                throw new javax.naming.AuthenticationException( "No matching LDAP root found for domain: " + domainName );
            }
            finally
            {
                if( !keepSearchContext )
                {
                    // Reached on every exit except the bind-account success path.
                    searchContext.close();
                }
            }
        }
    }

    /**
     * Clears loginId before the base class asks for credentials, so getLoginID cannot report an
     * earlier user.
     */
    @Override
    public void requestLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        this.loginId = null;
        super.requestLoginData( req, resp );
    }

    /**
     * Null until transferClientLoginData binds successfully, and again after requestLoginData.
     */
    @Override
    public String getLoginID()
    {
        return this.loginId;
    }

    @Override
    public boolean supportsRoles()
    {
        return true;
    }

    /**
     * Case-insensitive check, e.g. "sales" matches a stored "Sales". The lower-case set is built
     * from getRoles on the first call only, so calling this before loadGroups has filled roles
     * leaves it empty for this instance.
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        if( this.lowerCaseRoles == null )
        {
            this.lowerCaseRoles = new HashSet<>();
            for( String item : getRoles() )
            {
                this.lowerCaseRoles.add( item.toLowerCase() );
            }
        }
        return lowerCaseRoles.contains( role.toLowerCase() );
    }

    /**
     * Creates an empty set on first access. Because loadGroups only loads when roles is null,
     * calling this before a login skips the group search; the returned set is the live field, not
     * a copy.
     */
    @Override
    public @Nonnull Set<String> getRoles()
    {
        if( this.roles == null )
        {
            this.roles = new HashSet<>();
        }
        return this.roles;
    }

    /**
     * Load all LDAP groups and the names of the logged in user.
     * 
     * @param context the current LDAP context
     */
    private void loadGroups( InitialLdapContext context )
    {
        if( this.roles == null )
        {
            // the roles are loaded only once
            this.roles = new HashSet<>();
            // Any exception below is only logged at debug level; roles collected up to that point
            // are kept and the login still counts as successful.
            try
            {
                SearchControls ctls = new SearchControls();
                // Attributes read from the user entry; objectSid comes back as byte[] because
                // buildEnvironment marks it binary.
                ctls.setReturningAttributes( new String[]{
                        "memberOf",
                        "primaryGroupId",
                        "sAMAccountName",
                        "mail",
                        "givenName",
                        "sn",
                        "objectSid",
                        "msDS-PrincipalName"
                } );
                ctls.setSearchScope( SearchControls.SUBTREE_SCOPE );

                int pos = this.loginId.indexOf( '\\' );

                String accountName = pos >= 0 ? this.loginId.substring( pos + 1 ) : this.loginId;
                String loginIdDomain = pos >= 0 ? this.loginId.substring( 0, pos ) : null;
                String filter;
                SearchResult searchResult = null;
                String escapedAccount = LdapUtils.escapeFilterValue( accountName );
                // One filter covers three schemas: the account name may match sAMAccountName, uid
                // or userPrincipalName.
                filter = "(|(&(objectCategory=person)(sAMAccountName=" + escapedAccount + "))"
                        + "(&(objectClass=person)(uid=" + escapedAccount + "))"
                        + "(&(objectClass=person)(userPrincipalName=" + escapedAccount + ")))";
                // Each base is searched on its own and its groups are resolved before moving on to
                // the next base.
                for( String baseDn : LdapUtils.resolveSearchBases( context, this.searchBases ) )
                {
                    // New for each base; collectGroups also uses it as the set of groups already
                    // seen for that base.
                    Set<String> memberOfGroups = new HashSet<>();
                    String ou = baseDn;
                    if( !StringFunctions.isEmpty( this.userOu ) )
                    {
                        ou = this.userOu + ',' + ou;
                    }
                    LOGGER.debug( "LDAP search: " + filter + " in " + ou );
                    NamingEnumeration<SearchResult> result = context.search( ou, filter, ctls );
                    if( result.hasMoreElements() )
                    {
                        // Holds the most recent hit over all bases and feeds loadUserNames at the
                        // end.
                        searchResult = result.nextElement();
                        // an enumeration left open keeps the connection open after close
                        result.close();
                        Attributes attrs = searchResult.getAttributes();
                        // When present, msDS-PrincipalName replaces loginId; a null value leaves
                        // it unchanged.
                        Attribute attr = attrs.get( "msDS-PrincipalName" );
                        if( attr != null )
                        {
                            Object principalName = attr.get();
                            if( principalName != null )
                            {
                                this.loginId = principalName.toString();
                            }
                        }
                        else
                        {
                            attr = attrs.get( "sAMAccountName" );
                            if( attr != null )
                            {
                                Object samAccountName = attr.get();
                                if( samAccountName != null )
                                {
                                    // Base "DC=corp,DC=local" yields "corp", so loginId becomes
                                    // "corp\" plus the sAMAccountName, but only when that equals
                                    // the typed domain ignoring case; a login typed without a
                                    // domain is never rewritten here.
                                    String domainName = toNtName( baseDn );
                                    if( domainName != null )
                                    {
                                        if( domainName.equalsIgnoreCase( loginIdDomain ) )
                                        {
                                            this.loginId = domainName + "\\" + samAccountName;
                                        }
                                    }
                                }
                            }
                        }
                        attr = attrs.get( "memberOf" );
                        if( attr != null )
                        {
                            NamingEnumeration<?> values = attr.getAll();
                            while( values.hasMoreElements() )
                            {
                                String entry = values.nextElement().toString();
                                LOGGER.debug( "memberOf group: " + entry );
                                memberOfGroups.add( entry );
                            }
                        }
                        @SuppressWarnings("null")
                        Attribute primaryGroupIdAttr = attrs.get( "primaryGroupId" );
                        if( primaryGroupIdAttr != null )
                        {
                            // The primary group id arrives as text and is parsed to the int
                            // relative id used by getPrimaryGroupDn.
                            String primaryGroupID = primaryGroupIdAttr.get().toString();
                            Attribute objectSid = attrs.get( "objectSid" );
                            if( objectSid != null )
                            {
                                byte[] sidBytes = (byte[])objectSid.get();
                                // Builds the group SID from the user's SID and looks the group up;
                                // the group's DN is then handled like a memberOf entry.
                                String primaryGroup = getPrimaryGroupDn( context, baseDn, Integer.parseInt( primaryGroupID ), sidBytes );
                                LOGGER.debug( "primaryGroup: " + primaryGroup );
                                if( primaryGroup != null )
                                {
                                    memberOfGroups.add( primaryGroup );
                                }
                            }
                        }
                    }
                    else
                    {
                        LOGGER.debug( "User data not found for: '" + filter + "' in '" + ou + "'" );
                    }
                    // "uid=user1,ou=people,dc=x" gives "user1" and a bare name is used as is; a DN
                    // without a uid RDN gives null and skips the posix search, and an unparsable
                    // one throws and ends loading through the outer catch.
                    String memberUid = accountName.contains( "=" ) ? findRdnValue( accountName, "uid" ) : accountName;
                    if( memberUid != null )
                    {
                        // posix groups that list the user as member
                        String groupFilter = "(&(objectClass=posixGroup)(memberUid=" + LdapUtils.escapeFilterValue( memberUid ) + "))";
                        LOGGER.debug( "LDAP search: " + groupFilter + " in " + baseDn );
                        // Runs even when no user entry was found, searches the plain base DN
                        // rather than the userOu one, and adds the full DN of each posix group.
                        NamingEnumeration<SearchResult> answer = context.search( baseDn, groupFilter, ctls );
                        while( answer.hasMoreElements() )
                        {
                            SearchResult sr = answer.nextElement();
                            String dn = sr.getNameInNamespace();
                            memberOfGroups.add( dn );
                        }
                    }
                    // Adds the names of these groups and of every group they belong to, directly
                    // or through nesting, to roles.
                    collectGroups( context, baseDn, memberOfGroups, this.roles ); // resolve nested groups
                }

                if( searchResult != null )
                {
                    // Names and mail come only from the last entry found.
                    loadUserNames( searchResult );
                }
            }
            catch( Exception ex )
            {
                LOGGER.debug( ex );
            }
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Groups: " + this.roles );
            }
        }
    }

    /**
     * Takes first and last name from the entry's relative name, then lets givenName, sn and mail
     * override. For "CN=First Last", toNtName returns "First Last" because there is no dc part,
     * giving first "First" and last "Last"; a single word such as "Admin" sets only lastName.
     */
    private void loadUserNames( @Nonnull SearchResult searchResult ) throws NamingException
    {
        Attributes attrs = searchResult.getAttributes();

        String names = toNtName( searchResult.getName() );
        if( names != null && !StringFunctions.isEmpty( names ) )
        {
            // Splits at the last space: "A B C" gives first name "A B" and last name "C".
            int pos = names.lastIndexOf( ' ' );
            if( pos >= 0 )
            {
                this.firstName = names.substring( 0, pos ).trim();
                this.lastName = names.substring( pos ).trim();
            }
            else
            {
                this.lastName = names;
            }
        }

        Attribute attr = attrs.get( "givenName" );
        if( attr != null )
        {
            // Only the first value of each attribute is used.
            this.firstName = attr.get().toString();
        }
        attr = attrs.get( "sn" );
        if( attr != null )
        {
            this.lastName = attr.get().toString();
        }
        attr = attrs.get( "mail" );
        if( attr != null )
        {
            this.email = attr.get().toString();
        }
    }

    /**
     * Adds email and names gathered by loadUserNames to the base user data; fields still null are
     * left out.
     */
    @Override
    protected @Nonnull MutableUserData createNewUserData()
    {
        MutableUserData userData = super.createNewUserData();
        if( this.email != null )
        {
            userData.put( UsersAndGroups.FIELD_EMAIL, this.email );
        }
        if( this.firstName != null )
        {
            userData.put( UsersAndGroups.FIELD_FIRSTNAME, this.firstName );
        }
        if( this.lastName != null )
        {
            userData.put( UsersAndGroups.FIELD_LASTNAME, this.lastName );
        }
        return userData;
    }

    /**
     * Compares the value of the first RDN with the domain, ignoring case: "DC=corp,DC=local"
     * matches "corp" but not "local", and "OU=x,DC=corp" never matches because it does not start
     * with dc=.
     */
    private boolean matchesDomain( String baseDn, String domain )
    {
        if( !baseDn.toLowerCase().startsWith( "dc=" ) )
        {
            return false;
        }

        int pos = baseDn.indexOf( ',' );
        String domainPart;
        if( pos == -1 )
        {
            domainPart = baseDn.substring( 3 );
        }
        else
        {
            domainPart = baseDn.substring( 3, pos );
        }
        return domainPart.equalsIgnoreCase( domain );
    }

    /**
     * Collect the given LDAP groups and all groups they are member of.
     */
    private void collectGroups( InitialLdapContext context, String baseDn, Set<String> newGroups, Set<String> roles ) throws NamingException
    {
        // Only memberOf and cn are read from each group.
        SearchControls ctls = new SearchControls();
        String[] attrIDs = new String[]{
                "memberOf",
                "cn"
        };
        ctls.setReturningAttributes( attrIDs );
        ctls.setSearchScope( SearchControls.SUBTREE_SCOPE );

        // start with the given groups as the current set to query and as result set.
        Set<String> nextGroups = new HashSet<>();
        // currentGroups is the work queue for one level of nesting; newGroups is the seen set and
        // grows with every nested group, which changes the caller's set as well.
        Set<String> currentGroups = new HashSet<>( newGroups );
        // With groupSuffix "OU=Groups" and base "DC=corp,DC=local" the suffix is
        // "ou=groups,dc=corp,dc=local"; with no suffix every group is recorded.
        String groupSuffixLowerCase = StringFunctions.isEmpty( this.groupSuffix ) ? null : (this.groupSuffix + ',' + baseDn).toLowerCase();
        LOGGER.debug( "Using group suffix: " + groupSuffixLowerCase );
        while( !currentGroups.isEmpty() )
        {
            for( Iterator<String> it = currentGroups.iterator(); it.hasNext(); )
            {
                String groupDn = it.next();
                // Each DN is removed from the queue as it is read, so it is processed once per
                // level.
                it.remove();
                LOGGER.debug( "Fetching LDAP attributes for: " + groupDn );
                // A DN that cannot be read throws a NamingException out of this method, which ends
                // loadGroups through its catch.
                Attributes groupAttrs = context.getAttributes( groupDn, attrIDs );

                // The suffix only limits which names are recorded; memberOf of groups outside it
                // is still followed, so a group inside the suffix reached through an outside group
                // still counts.
                if( groupSuffixLowerCase == null || groupDn.toLowerCase().endsWith( groupSuffixLowerCase ) )
                {
                    addGroupName( groupDn, roles );
                    // "CN=Sales,OU=Groups,DC=corp,DC=local" adds the full DN and "corp\Sales"
                    // here, and "Sales" from cn below.
                    addGroupName( toNtName( groupDn ), roles ); // windows name as second option

                    Attribute attr = groupAttrs.get( "cn" );
                    if( attr != null )
                    {
                        String cnValue = attr.get().toString();
                        if( !StringFunctions.isEmpty( cnValue ) )
                        {
                            addGroupName( cnValue, roles );
                        }
                        else
                        {
                            LOGGER.debug( "cn is empty for group " + groupDn );
                        }
                    }
                    else
                    {
                        LOGGER.debug( "cn is null for group " + groupDn );
                    }
                }

                Attribute memberOf = groupAttrs.get( "memberOf" );
                if( memberOf != null )
                {
                    NamingEnumeration<?> values = memberOf.getAll();
                    while( values.hasMoreElements() )
                    {
                        String entry = values.nextElement().toString();
                        // Groups already seen are not queued again, so a cycle such as A member of
                        // B member of A ends.
                        if( !newGroups.contains( entry ) )
                        {
                            LOGGER.debug( "memberOf group: " + entry );
                            // do the search for this entry
                            nextGroups.add( entry );
                            newGroups.add( entry );
                        }
                        else
                        {
                            // Recursion found in ldap roles!
                            LOGGER.debug( "memberOf recursion found: " + entry );
                        }
                    }
                }
                else
                {
                    LOGGER.debug( "memberOf is null for group " + groupDn );
                }
            }
            // The next level becomes the queue; the loop ends once a level finds no unseen group.
            currentGroups.addAll( nextGroups );
            nextGroups.clear();
        }
    }

    private void addGroupName( String groupName, Set<String> groups )
    {
        // A name of 101 or more characters is not added.
        if( groupName.length() <= 100 ) // names longer than 100 characters are skipped
        {
            groups.add( groupName );
        }
    }

    /**
     * Retrieve the <em>value part</em> of the first RDN in the supplied dn, starting at the leftmost RDN, that has the
     * given attribute type.
     * 
     * @param dn the DN to search
     * @param rdn the RDN attribute name
     * @return the value of the RDN or null if not found
     * @throws InvalidNameException if the dn is not valid
     */
    private @Nullable String findRdnValue( String dn, String rdn ) throws InvalidNameException
    {
        LdapName name = new LdapName( dn );
        rdn = rdn + "=";
        // LdapName index 0 is the rightmost RDN, so counting down from size()-1 scans the DN from
        // left to right.
        for( int i = name.size() - 1; i >= 0; i-- )
        {
            String value = name.get( i );
            // Only the value is lower-cased, so the rdn argument must be lower case:
            // "UID=user1,ou=people" with "uid" returns "user1".
            if( value.toLowerCase().startsWith( rdn ) )
            {
                return value.substring( rdn.length() );
            }
        }
        return null;
    }

    /**
     * Generate the Fully qualified LDAP name of the user primary group
     *
     * @param context the LDAP context
     * @param baseDn the base DN to search in
     * @param primaryGroupID the relative id of the primary group
     * @param sidBytes the binary SID of the user
     * @return fully qualified group name
     */
    private String getPrimaryGroupDn( InitialLdapContext context, String baseDn, int primaryGroupID, byte[] sidBytes ) throws NamingException
    {
        // Builds the textual SID of the primary group: revision, authority, the user's
        // sub-authorities except the last, then the primary group id.
        StringBuilder builder = new StringBuilder( "S-" );
        // Add SID revision.
        builder.append( sidBytes[0] );
        // next byte is the count of sub-authorities.
        int countSubAuths = sidBytes[1] & 0xFF;
        // get the SID authority.
        long authority = 0;
        // Bytes 2 to 7 form a big-endian authority: byte 7 is shifted by 0 and byte 2 by 40 bits,
        // so 0,0,0,0,0,5 gives 5.
        for( int i = 2; i <= 7; i++ )
        {
            authority |= ((long)sidBytes[i]) << 8 * (5 - (i - 2));
        }
        builder.append( "-" ).append( authority );
        int offset = 8;
        int size = 4; // 4 bytes for each sub auth
        // With a count of 5, four sub-authorities are copied and the fifth is replaced.
        for( int i = 0; i < countSubAuths - 1; i++ ) // last sub-authority is replaced by the primary group id.
        {
            long subAuthority = 0;
            for( int j = 0; j < size; j++ )
            {
                // Each sub-authority is four little-endian bytes; masking with 0xFF keeps each
                // byte positive, so 0x15,0,0,0 gives 21.
                subAuthority |= (long)(sidBytes[offset + j] & 0xFF) << 8 * j;
            }
            builder.append( "-" ).append( subAuthority );
            offset += size;
        }
        // Example: revision 1, authority 5, sub-authorities 21, 10, 20, 30, 1001 and primary group
        // id 600 give "S-1-5-21-10-20-30-600".
        builder.append( "-" ).append( primaryGroupID );

        String filter = "(&(objectCategory=group)(objectSID=" + builder + "))";
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes( new String[]{
                "distinguishedName"
        } );
        searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

        // now get group
        LOGGER.debug( "LDAP search: " + filter + " in " + baseDn );
        NamingEnumeration<SearchResult> answer = context.search( baseDn, filter, searchControls );
        if( answer.hasMoreElements() )
        {
            SearchResult sr = answer.nextElement();
            // an enumeration left open keeps the connection open after the context is closed
            answer.close();
            // Only the first matching group is used, and its distinguishedName is returned.
            return sr.getAttributes().get( "distinguishedName" ).get().toString();
        }
        return null;
    }

    /**
     * Get a list with LDAP urls discovered via DNS, or a fallback url if none was found.
     * 
     * @return the default ldap urls.
     */
    public static @Nonnull Set<String> getDefaultLdapUrls()
    {
        // Discovery runs once per process; later calls return the cached set.
        if( defaultLdapUrls != null )
        {
            return defaultLdapUrls;
        }
        // The result is a new LinkedHashSet, so the fallback URL can be added to it.
        Set<String> urls = discoverLdapUrls();

        if( urls.isEmpty() )
        {
            // no server found via DNS, fall back to the logon server or localhost
            String domain = System.getenv( "LOGONSERVER" );
            String url;
            if( domain != null )
            {
                url = "ldap:" + domain.replace( '\\', '/' ) + "/";
            }
            else
            {
                url = "ldap://localhost:389/";
            }
            urls.add( url );
        }

        LOGGER.debug( "Default LDAP urls: " + urls );
        // Cached even when it holds only the fallback, so DNS discovery is not repeated.
        defaultLdapUrls = urls;
        return urls;
    }
    

    /**
     * Discovers LDAP (or LDAPS) servers based on DNS SRV records for the host's domain names.
     * <p>
     * This method performs the following steps:
     * <ol>
     * <li>Obtains the host's available IP addresses (using
     * {@code ConfigurationManager.getInstance().getAvailableIPAddresses()}).</li>
     * <li>For each IP address, retrieves the canonical host name and attempts a reverse DNS lookup (PTR) if necessary
     * to derive the domain.</li>
     * <li>Uses the resolved domain names to query DNS SRV records for both LDAPS ("_ldaps._tcp.") and LDAP
     * ("_ldap._tcp.") servers.</li>
     * <li>Constructs LDAP URLs from the DNS SRV records, preferring LDAPS where applicable.</li>
     * </ol>
     * </p>
     *
     * @return a {@code LinkedHashSet<String>} of discovered LDAP (or LDAPS) server URLs. If no servers are found, an
     *         empty set is returned.
     */
    static @Nonnull Set<String> discoverLdapUrls()
    {
        // server name to url, keeps the discovery order
        Map<String, String> servers = new LinkedHashMap<>();
        DirContext dns = null;
        try
        {
            Hashtable<String, String> env = new Hashtable<>();
            // Context for DNS queries through JNDI's DNS provider.
            env.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory" );

            dns = new InitialDirContext( env );
            // resolve the host names in parallel
            Set<String> discoveredDomains = new HashSet<>();
            // Host name lookups can block, so they run in parallel; a duplicate address keeps its
            // first name, and the resulting map does not follow the address order.
            Map<InetAddress, String> hostNames = Arrays.stream( ConfigurationManager.getInstance().getAvailableIPAddresses() ).parallel().collect(
                                    Collectors.toMap( ip -> ip, ip -> NetworkFunctions.getCanonicalHostName( ip ), (e1, e2) -> e1 ) );
            for( Map.Entry<InetAddress, String> entry : hostNames.entrySet() )
            {
                InetAddress address = entry.getKey();
                String hostname = entry.getValue();
                LOGGER.debug( "Canonical Host Name: " + hostname );
                int idx = hostname.indexOf( '.' );
                // A name that equals the IP text or has no dot yields no domain, so a PTR lookup
                // is tried.
                if( hostname.equals( address.getHostAddress() ) || idx < 0 )
                {
                    // try reverse lookup
                    try
                    {
                        hostname = reverseLookupHost( dns, address );
                    }
                    catch( javax.naming.NameNotFoundException e )
                    {
                        // no PTR record for this address, try the next one
                        LOGGER.debug( e );
                        continue;
                    }
                    LOGGER.debug( "DNS PTR: " + hostname );
                    idx = hostname.indexOf( '.' );
                    if( idx < 0 )
                    {
                        // still not resolved
                        continue;
                    }
                }
                // "host1.sub.dom" gives the domain "sub.dom".
                String domain = hostname.substring( idx + 1 );
                // Each domain is queried only once, even when several addresses share it.
                if( !discoveredDomains.add( domain ) )
                {
                    // we did already a discovery
                    continue;
                }

                // check for ldaps first
                for( String prefix : new String[]{
                        "_ldaps._tcp.",
                        "_ldap._tcp."
                } )
                {
                    try
                    {
                        Attributes dnsServers = dns.getAttributes( prefix + domain, new String[]{
                                "SRV"
                        } );
                        if( dnsServers.size() == 0 )
                        {
                            continue; // no entries
                        }
                        // Only the SRV attribute was requested, so its values are the records.
                        Attribute srvRecords = dnsServers.getAll().nextElement();
                        NamingEnumeration<?> addresses = srvRecords.getAll();
                        while( addresses.hasMoreElements() )
                        {
                            // SRV text has the form "priority weight port target": "0 100 636
                            // dc1.dom." gives port "636" and target "dc1.dom.".
                            String[] segments = addresses.nextElement().toString().split( " " );
                            String serverName = segments[3];
                            if( serverName.endsWith( "." ) )
                            {
                                // The trailing dot of the fully qualified name is dropped.
                                serverName = serverName.substring( 0, serverName.length() - 1 );
                            }
                            // Servers are keyed by host name and LDAPS is queried first, so a host
                            // listed under both keeps its ldaps URL.
                            if( servers.containsKey( serverName ) )
                            {
                                // we already discovered this server
                                continue;
                            }

                            String protocol;
                            String defaultPort;
                            if( prefix.equals( "_ldaps._tcp." ) )
                            {
                                protocol = "ldaps";
                                defaultPort = "636";
                            }
                            else
                            {
                                protocol = "ldap";
                                defaultPort = "389";
                            }
                            StringBuilder sb = new StringBuilder( protocol ).append( "://" ).append( serverName );
                            if( !defaultPort.equals( segments[2] ) )
                            {
                                sb.append( ':' ).append( segments[2] );
                            }
                            sb.append( '/' );
                            servers.put( serverName, sb.toString() );
                        }
                    }
                    catch( javax.naming.NameNotFoundException e )
                    {
                        // no SRV record for this domain
                        LOGGER.debug( e );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Any other failure ends discovery; servers found before it are still returned.
            LOGGER.error( e );
        }
        finally
        {
            LdapUtils.close( dns );
        }
        // URLs come back in the order their servers were first found.
        return new LinkedHashSet<>( servers.values() );
    }

    /**
     * Returns a host name for the address, asking DNS for a PTR record only when the JVM lookup
     * gives the bare IP or a name without an inner dot. Only four-part IPv4 text is reversed, e.g.
     * a.b.c.d is queried as "d.c.b.a.in-addr.arpa."; other addresses return the JVM result, and
     * NameNotFoundException reaches the caller.
     */
    private static String reverseLookupHost( DirContext dns, InetAddress address ) throws Exception
    {
        String canonicalHost = address.getCanonicalHostName();
        // indexOf <= 0 also treats a name that starts with a dot as unresolved.
        if( canonicalHost.equals( address.getHostAddress() ) || canonicalHost.indexOf( '.' ) <= 0 )
        {
            String[] values = address.getHostAddress().split( "\\." );
            if( values.length != 4 )
            {
                return canonicalHost;
            }
            StringBuilder sb = new StringBuilder();
            sb.append( values[3] ).append( '.' );
            sb.append( values[2] ).append( '.' );
            sb.append( values[1] ).append( '.' );
            sb.append( values[0] ).append( ".in-addr.arpa." );
            Attribute ptr = dns.getAttributes( sb.toString(), new String[]{
                    "PTR"
            } ).get( "PTR" );
            // take the first PTR value
            return ptr.get().toString();
        }
        return canonicalHost;
    }

    /**
     * Turns a DN into a DOMAIN\cn form: "CN=Sales,OU=Groups,DC=corp,DC=local" gives "corp\Sales"
     * and "DC=sub,DC=corp,DC=com" gives "sub.corp.com". Only the leftmost cn is kept, and only an
     * exact lower-case "local" after the first dc stops the domain; an unparsable DN throws
     * InvalidNameException.
     */
    private static String toNtName( String dn ) throws InvalidNameException
    {
        LdapName ldapName = new LdapName( dn );
        String cn = null;
        String domain = null;
        for( int i = ldapName.size() - 1; i >= 0; i-- )
        {
            String rdn = ldapName.get( i );
            String rdnLower = rdn.toLowerCase();
            if( cn == null && rdnLower.startsWith( "cn=" ) )
            {
                cn = rdn.substring( 3 );
            }
            else if( rdnLower.startsWith( "dc=" ) )
            {
                String newDc = rdn.substring( 3 );
                if( domain == null )
                {
                    domain = newDc;
                }
                else if( newDc.equals( "local" ) )
                {
                    // stop at the "local" part
                    break;
                }
                else
                {
                    domain += "." + newDc;
                }
            }
        }
        // Both parts give domain\cn, only a domain gives the domain, otherwise the cn alone, which
        // is null when the DN has neither part.
        return domain != null ? cn != null ? domain + "\\" + cn : domain : cn;
    }

}
