package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Host stand-in: a shorter form of the {@link ConditionGenerator}, e.g.
 * {@code prop( EXCLUDE ).visibleIf( prop( FORCE ).equalTo( "true" ) )}.
 */
public class ConditionGenerator2 {

    private static final ConditionGenerator GENERATOR = new ConditionGenerator();

    /**
     * Starts a condition or action on a setting.
     * @param key the key of the setting
     * @return the setting
     */
    public static Prop prop( ConfigKey key ) {
        return new Prop( key.getKey() );
    }

    /**
     * Starts a condition or action on a setting.
     * @param key the key of the setting
     * @return the setting
     */
    public static Prop prop( String key ) {
        return new Prop( key );
    }

    /**
     * A setting to compare or act on.
     */
    public static class Prop {

        private final String key;

        private Prop( String key ) {
            this.key = key;
        }

        /**
         * Returns the condition that the setting has a value.
         * @param value the value
         * @return the condition
         */
        public ConfigCondition equalTo( String value ) {
            return GENERATOR.createCondition().property( key ).equals().value( value );
        }

        /**
         * Returns the action that shows the setting only while a condition holds.
         * @param condition the condition
         * @return the action
         */
        public ConfigConditionAction visibleIf( ConfigCondition condition ) {
            return GENERATOR.visibleActionFor( condition, key );
        }
    }
}
