package com.inet.authentication.ldap;

import com.inet.authentication.LoginProcessor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.InitialLdapContext;

/**
 * Misc function to search.
 */
public class LdapUtils
{
    /** Default attribute. */
    private static final String[] namingContextAttributes = new String[]{"namingContexts"};

    /**
     * Escapes a LDAP query filter value so that it can be inserted into a query filter without changing the semantics
     * of the filter. The escaped string is not direct usable as DN value or RDN value.
     *
     * @param value the attribute value to be escaped
     * @return the escaped string
     */
    public static String escapeFilterValue( String value )
    {
        StringBuilder escaped = new StringBuilder();

        // Each character is written exactly once, so a produced escape is never escaped again.
        // "a*(b)" becomes "a\2a\28b\29" and "CORP\jdoe" becomes "CORP\5cjdoe". All other
        // characters pass through unchanged, and a null value throws.
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '(':
                    // Left parenthesis
                    escaped.append( "\\28" );
                    break;
                case ')':
                    // Right parenthesis
                    escaped.append( "\\29" );
                    break;
                case '\\':
                    // Backslash
                    escaped.append( "\\5c" );
                    break;
                case 0x00:
                    // NUL
                    escaped.append( "\\00" );
                    break;
                case '*':
                    // Asterisk
                    escaped.append( "\\2a" );
                    break;
                default:
                    escaped.append( c );
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Get all Naming Contexts, for example dc=my,dc=example,dc=com
     *
     * @param initialLdapContext the initial Context, often the Root Directory Service Entry (DSE), object name is empty
     * @return A non {@code null} list with all naming contexts.
     * @throws NamingException if the request is not supported or the request id failed
     */
    public static List<String> getNamingContexts( InitialLdapContext initialLdapContext ) throws NamingException
    {
        // The naming contexts are read from the root entry, which is addressed by the empty name.
        List<String> naming = new ArrayList<>();
        // get naming context first
        Attribute namingContext = initialLdapContext.getAttributes( "", namingContextAttributes )
                                                    .get( namingContextAttributes[0] );
        // A server that publishes no naming contexts yields an empty list, so every caller's
        // search loop runs zero times.
        if( namingContext == null )
        {
            // no naming contexts available
            return naming;
        }
        int namingContextSize = namingContext.size();
        for( int i = 0; i < namingContextSize; i++ )
        {
            Object value = namingContext.get( i );
            // Null values are skipped. The list holds the remaining values as strings, in the
            // order the server returned them.
            if( value != null )
            {
                naming.add( value.toString() );
            }
        }
        return naming;
    }

    /**
     * Get the bases to search in: the configured base DNs (several are separated by a semicolon) or, if none is
     * configured, all naming contexts of the server.
     *
     * @param initialLdapContext the initial Context, used to read the naming contexts
     * @param searchBases the configured base DNs or {@code null}
     * @return A non {@code null} list with the search bases.
     * @throws NamingException if the naming contexts can not be read
     */
    public static List<String> resolveSearchBases( InitialLdapContext initialLdapContext, @Nullable String searchBases ) throws NamingException
    {
        List<String> bases = new ArrayList<>();
        if( searchBases != null )
        {
            for( String base : searchBases.split( ";" ) )
            {
                if( !base.trim().isEmpty() )
                {
                    bases.add( base.trim() );
                }
            }
        }
        if( bases.isEmpty() )
        {
            return getNamingContexts( initialLdapContext );
        }
        return bases;
    }

    /**
     * Closes a context, for example in a finally block; a failure to close is only logged.
     *
     * @param context the context or {@code null}
     */
    public static void close( @Nullable Context context )
    {
        if( context != null )
        {
            try
            {
                context.close();
            }
            catch( NamingException e )
            {
                LoginProcessor.LOGGER.debug( e );
            }
        }
    }
}
