package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Host stand-in: describes a server plugin. Only {@code id} is required.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /**
     * The unique id of the plugin.
     * @return the id
     */
    String id();

    /**
     * The version of the plugin.
     * @return the version
     */
    String version() default "";

    /**
     * The plugin ids this plugin needs, separated by semicolons.
     * @return the dependencies
     */
    String dependencies() default "";

    /**
     * The plugin ids this plugin uses if they are loaded, separated by semicolons.
     * @return the optional dependencies
     */
    String optionalDependencies() default "";

    /**
     * The group of the plugin.
     * @return the group
     */
    String group() default "";

    /**
     * Flags like "optional".
     * @return the flags
     */
    String flags() default "";

    /**
     * The icon of the plugin, a resource path.
     * @return the icon
     */
    String icon() default "";

    /**
     * A description of the plugin.
     * @return the description
     */
    String description() default "";

    /**
     * A German description of the plugin.
     * @return the description
     */
    String description_de() default "";

    /**
     * The jars the plugin bundles.
     * @return the internal jars
     */
    String[] internal() default {};

    /**
     * The packages the plugin exports to other plugins.
     * @return the packages
     */
    String[] packages() default {};
}
