package com.inet.standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;

/**
 * Host stand-in: starts the program from a start-up properties file, as the host platform does.
 * <p>
 * The file names the parts to load ({@code parts}, folder names in order), the port and the settings;
 * each part's classes come first on the class path, then what it depends on (from
 * {@code target/classpath.txt}, written by the build).
 */
public class Launcher {

    /**
     * Starts the program.
     * @param args the start-up file
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception {
        File file = new File( args.length > 0 ? args[0] : "security.properties" ).getAbsoluteFile();
        Properties settings = new Properties();
        try( Reader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
            settings.load( reader );
        }
        Path root = Path.of( settings.getProperty( "root", file.getParent() ) );
        String suffix = settings.getProperty( "build.suffix", "" );
        List<URL> urls = new ArrayList<>();
        List<Path> classDirs = new ArrayList<>();
        for( String part : settings.getProperty( "parts", "" ).split( "[,;\\s]+" ) ) {
            if( part.isEmpty() ) {
                continue;
            }
            Path target = root.resolve( part ).resolve( "target" + suffix );
            Path classes = target.resolve( "classes" );
            classDirs.add( classes );
            urls.add( classes.toUri().toURL() );
            Path classpath = target.resolve( "classpath.txt" );
            if( Files.exists( classpath ) ) {
                for( String entry : Files.readString( classpath ).trim().split( File.pathSeparator ) ) {
                    if( !entry.isEmpty() ) {
                        urls.add( new File( entry ).toURI().toURL() );
                    }
                }
            }
        }
        URLClassLoader loader = new URLClassLoader( urls.toArray( new URL[0] ), Launcher.class.getClassLoader() );
        Thread.currentThread().setContextClassLoader( loader );
        Host host = new Host( settings );
        host.setClassLoader( loader );
        for( Path classes : classDirs ) {
            for( ServerPlugin plugin : findPlugins( classes, loader ) ) {
                host.load( plugin );
            }
        }
        host.start();
        System.out.println( "Started on " + host.url( "/" ) );
        host.join();
    }

    /**
     * Finds the server plugins among the classes of a part.
     * @param classes the class folder
     * @param loader the class loader
     * @return the plugins
     * @throws IOException if the folder can't be read
     * @throws ReflectiveOperationException if a plugin can't be created
     */
    private static List<ServerPlugin> findPlugins( Path classes, ClassLoader loader ) throws IOException, ReflectiveOperationException {
        List<ServerPlugin> plugins = new ArrayList<>();
        if( !Files.isDirectory( classes ) ) {
            throw new IOException( classes + " does not exist: build the parts first" );
        }
        List<String> names = new ArrayList<>();
        try( Stream<Path> files = Files.walk( classes ) ) {
            files.filter( p -> p.toString().endsWith( ".class" ) && !p.getFileName().toString().contains( "$" ) ).sorted()
                 .forEach( p -> names.add( classes.relativize( p ).toString().replace( File.separatorChar, '.' ).replaceAll( "\\.class$", "" ) ) );
        }
        for( String name : names ) {
            Class<?> clazz = Class.forName( name, false, loader );
            if( ServerPlugin.class.isAssignableFrom( clazz ) && clazz.isAnnotationPresent( PluginInfo.class ) ) {
                plugins.add( (ServerPlugin)clazz.getDeclaredConstructor().newInstance() );
            }
        }
        return plugins;
    }
}
