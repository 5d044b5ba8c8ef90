package com.inet.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Host stand-in: the configured login methods of the running host, in priority order, each a provider name
 * with its settings. They come from the start-up file:
 * <pre>
 * login.1 = passwordfile                  the name() of the AuthenticationProvider
 * login.1.passwordfile.path = users.txt   a setting of login method 1 (key passwordfile.path)
 * login.2 = ldap
 * </pre>
 * The configuration endpoint replaces them with the settings a provider's {@code applySettings} returns;
 * the login flow reads them on every login, so the next login uses them.
 */
public class LoginMethods {

    private static Host host;

    private static LoginMethods current;

    private final List<Method> methods = new ArrayList<>();

    /**
     * Reads the login methods of a start-up file.
     * @param settings the start-up settings
     */
    private LoginMethods( Properties settings ) {
        TreeMap<Integer, Method> numbered = new TreeMap<>();
        for( String name : settings.stringPropertyNames() ) {
            if( name.matches( "login\\.[0-9]+" ) ) {
                int number = Integer.parseInt( name.substring( 6 ) );
                String prefix = name + '.';
                HashMap<String, String> methodSettings = new HashMap<>();
                for( String key : settings.stringPropertyNames() ) {
                    if( key.startsWith( prefix ) ) {
                        methodSettings.put( key.substring( prefix.length() ), settings.getProperty( key ) );
                    }
                }
                numbered.put( number, new Method( settings.getProperty( name ).trim(), methodSettings ) );
            }
        }
        methods.addAll( numbered.values() );
    }

    /**
     * Returns the login methods of the running host ({@link Host#current()}), read from its start-up file on
     * first use; without a running host none.
     * @return the login methods
     */
    public static synchronized LoginMethods get() {
        Host running = Host.current();
        if( current == null || running != host ) {
            host = running;
            current = new LoginMethods( running != null ? running.getSettings() : new Properties() );
        }
        return current;
    }

    /**
     * Returns the login methods in priority order.
     * @return a copy of the list
     */
    public synchronized List<Method> getMethods() {
        List<Method> copy = new ArrayList<>();
        for( Method method : methods ) {
            copy.add( new Method( method.provider, method.settings ) );
        }
        return copy;
    }

    /**
     * Stores the settings of a login method.
     * @param index the index of the method to replace; -1 replaces the first method of the provider or adds one
     * @param provider the name of the provider
     * @param settings the settings
     * @return the index of the stored method
     * @throws IndexOutOfBoundsException if the index names no method
     */
    public synchronized int store( int index, String provider, Map<String, String> settings ) {
        if( index < 0 ) {
            for( int i = 0; i < methods.size() && index < 0; i++ ) {
                if( methods.get( i ).provider.equals( provider ) ) {
                    index = i;
                }
            }
        }
        Method method = new Method( provider, settings );
        if( index < 0 ) {
            methods.add( method );
            return methods.size() - 1;
        }
        methods.set( index, method );
        return index;
    }

    /**
     * One login method: the name of its provider and its settings.
     */
    public static class Method {

        private final String provider;

        private final HashMap<String, String> settings;

        /**
         * Creates a login method.
         * @param provider the name of the provider
         * @param settings the settings, copied
         */
        public Method( String provider, Map<String, String> settings ) {
            this.provider = provider;
            this.settings = new HashMap<>( settings );
        }

        /**
         * Returns the name of the provider, the {@code name()} of an AuthenticationProvider.
         * @return the name
         */
        public String getProvider() {
            return provider;
        }

        /**
         * Returns the settings.
         * @return a copy of the settings
         */
        public HashMap<String, String> getSettings() {
            return new HashMap<>( settings );
        }
    }
}
