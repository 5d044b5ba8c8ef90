package com.inet.config.structure.provider;

import java.util.Arrays;
import java.util.List;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Host stand-in: builds conditions on settings and the GUI actions that follow them, e.g.
 * {@code visibleActionFor( createCondition().property( "logintype" ).equals().value( "ldap" ), "ldap.loginurl" )}.
 */
public class ConditionGenerator {

    /**
     * Starts a new condition.
     * @return the start of the condition
     */
    public Condition createCondition() {
        return new Condition();
    }

    /**
     * Returns a condition that never holds.
     * @return the condition
     */
    public ConfigCondition alwaysFalse() {
        return new ConfigCondition( "false", null, null, null );
    }

    /**
     * Returns the action that shows a setting only while the condition holds.
     * @param condition the condition
     * @param propertyKey the key of the setting
     * @return the action
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, String propertyKey ) {
        return new ConfigConditionAction( "visible", propertyKey, condition );
    }

    /**
     * Returns the action that makes a setting editable only while the condition holds.
     * @param condition the condition
     * @param propertyKey the key of the setting
     * @return the action
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, String propertyKey ) {
        return new ConfigConditionAction( "enable", propertyKey, condition );
    }

    /**
     * The start of a condition: a setting to compare, or conditions to combine.
     */
    public static class Condition {

        /**
         * Compares the value of a setting.
         * @param key the key of the setting
         * @return the comparison to choose
         */
        public Property property( String key ) {
            return new Property( key );
        }

        /**
         * Compares the value of a setting.
         * @param key the key of the setting
         * @return the comparison to choose
         */
        public Property property( ConfigKey key ) {
            return new Property( key.getKey() );
        }

        /**
         * Negates a condition.
         * @param condition the condition
         * @return the condition that holds when the given one does not
         */
        public ConfigCondition not( ConfigCondition condition ) {
            return new ConfigCondition( "not", null, null, List.of( condition ) );
        }

        /**
         * Combines conditions that must all hold.
         * @param conditions the conditions
         * @return the combined condition
         */
        public ConfigCondition and( ConfigCondition... conditions ) {
            return new ConfigCondition( "and", null, null, Arrays.asList( conditions ) );
        }

        /**
         * Combines conditions of which one must hold.
         * @param conditions the conditions
         * @return the combined condition
         */
        public ConfigCondition or( ConfigCondition... conditions ) {
            return new ConfigCondition( "or", null, null, Arrays.asList( conditions ) );
        }
    }

    /**
     * A setting whose value a condition compares.
     */
    public static class Property {

        private final String key;

        private Property( String key ) {
            this.key = key;
        }

        /**
         * Compares for equality.
         * @return the comparison, to complete with its value
         */
        public Comparison equals() {
            return new Comparison( "equals", key );
        }

        /**
         * Checks that the value contains a text.
         * @return the comparison, to complete with its value
         */
        public Comparison contains() {
            return new Comparison( "contains", key );
        }
    }

    /**
     * A comparison of a setting, completed by the value compared with.
     */
    public static class Comparison {

        private final String operator;

        private final String key;

        private Comparison( String operator, String key ) {
            this.operator = operator;
            this.key = key;
        }

        /**
         * Completes the comparison.
         * @param value the value compared with; its text form is compared
         * @return the condition
         */
        public ConfigCondition value( Object value ) {
            return new ConfigCondition( operator, key, String.valueOf( value ), null );
        }
    }
}
