package com.inet.standin;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

/**
 * Host stand-in: loads plugins and runs them in Jetty on 127.0.0.1, as the host platform does.
 * The launcher uses it with the start-up file, the tests in-process.
 */
public class Host {

    private static volatile Host current;

    private final Properties settings;

    private final List<ServerPlugin> plugins = new java.util.ArrayList<>();

    private ClassLoader classLoader = Host.class.getClassLoader();

    private Server server;

    /**
     * Creates a host with the settings of a start-up file.
     * @param settings the settings
     */
    public Host( Properties settings ) {
        this.settings = settings;
    }

    /**
     * Returns the running host, or null.
     * @return the host
     */
    public static Host current() {
        return current;
    }

    /**
     * Returns the settings of the start-up file.
     * @return the settings
     */
    public Properties getSettings() {
        return settings;
    }

    /**
     * Sets the class loader of the plugins.
     * @param classLoader the loader
     */
    public void setClassLoader( ClassLoader classLoader ) {
        this.classLoader = classLoader;
    }

    /**
     * Adds plugins to load on start.
     * @param serverPlugins the plugins
     * @return this
     */
    public Host load( ServerPlugin... serverPlugins ) {
        plugins.addAll( List.of( serverPlugins ) );
        return this;
    }

    /**
     * Loads the plugins (registerExtension of all, then init, then registerHelp) and starts the web server.
     * @return this
     * @throws Exception if the start fails
     */
    public Host start() throws Exception {
        current = this;
        for( String key : settings.stringPropertyNames() ) {
            if( key.startsWith( "javax.net.ssl." ) ) {
                System.setProperty( key, settings.getProperty( key ) ); // the JVM's TLS settings, e.g. the trust store of the Duo stand-in
            }
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.clear();
        spm.register( com.inet.plugin.ApplicationDescription.class, new com.inet.plugin.ApplicationDescription( settings.getProperty( "application.name", "Security" ) ) );
        spm.setPluginLoaded( "webserver" );
        if( settings.getProperty( "mail.smtp.host" ) != null ) {
            spm.setPluginLoaded( "mail" ); // the host's mail plugin runs when an SMTP server is named
        }
        for( String id : settings.getProperty( "plugins.loaded", "" ).split( "[,;\\s]+" ) ) {
            if( !id.isEmpty() ) {
                spm.setPluginLoaded( id );
            }
        }
        for( ServerPlugin plugin : plugins ) {
            PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
            if( info != null ) {
                spm.setPluginLoaded( info.id() );
            }
        }
        HelpProviderContainer help = new HelpProviderContainer();
        // every plugin registers its extensions first, so that init can ask for the extensions of all (e.g. servlet filters)
        for( ServerPlugin plugin : plugins ) {
            plugin.registerExtension( spm );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.init( spm );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.registerHelp( help );
        }

        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( Integer.parseInt( settings.getProperty( "port", "0" ) ) );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.setClassLoader( classLoader );
        if( settings.getProperty( "realm.file" ) != null ) {
            context.setSecurityHandler( containerLogin( settings.getProperty( "realm.file" ) ) );
            context.addServlet( ServletHandler.Default404Servlet.class, "/LoginServlet" ); // this host has no LoginServlet
        }
        PluginServlets.addHostFilters( context );
        context.addFilter( new FilterHolder( new LoginFlow.RequestFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        for( Filter filter : spm.get( Filter.class ) ) {
            context.addFilter( new FilterHolder( filter ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        }
        context.addServlet( new ServletHolder( new HostServlet( this ) ), "/*" );
        server.setHandler( context );
        server.start();
        return this;
    }

    /**
     * Returns the port the web server listens on.
     * @return the port
     */
    public int getPort() {
        return ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    }

    /**
     * Returns the URL of a path on this host.
     * @param path the path, starting with a slash
     * @return the URL
     */
    public String url( String path ) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /**
     * Stops the web server and resets the plugins.
     * @throws Exception if the stop fails
     */
    public void stop() throws Exception {
        for( ServerPlugin plugin : plugins ) {
            plugin.reset();
        }
        if( server != null ) {
            server.stop();
        }
        com.inet.cache.shutdown.ShutdownManager.shutdown(); // the host's shutdown tasks
        ServerPluginManager.getInstance().clear();
        current = null;
    }

    /**
     * The servlet container's own login: Basic authentication against a realm file (one {@code name: password[, role ...]}
     * a line) on every path but {@code /LoginServlet}.
     * @param realmFile the path of the realm file
     * @return the security handler
     */
    private static ConstraintSecurityHandler containerLogin( String realmFile ) {
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setLoginService( new HashLoginService( "Security", ResourceFactory.root().newResource( Path.of( realmFile ).toAbsolutePath() ) ) );
        security.setAuthenticator( new BasicAuthenticator() );
        ConstraintMapping all = new ConstraintMapping();
        all.setPathSpec( "/*" );
        all.setConstraint( Constraint.ANY_USER );
        security.addConstraintMapping( all );
        ConstraintMapping loginServlet = new ConstraintMapping();
        loginServlet.setPathSpec( "/LoginServlet" );
        loginServlet.setConstraint( Constraint.ALLOWED );
        security.addConstraintMapping( loginServlet );
        return security;
    }

    /**
     * Waits until the web server stops.
     * @throws InterruptedException if interrupted
     */
    public void join() throws InterruptedException {
        server.join();
    }
}
