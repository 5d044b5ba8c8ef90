package com.inet.config.structure.model;

import java.util.List;
import java.util.function.Function;

/**
 * Host stand-in: a condition on the current values of settings, built with the condition generators.
 * The operator is one of "equals", "contains" (property and value), "not", "and", "or" (conditions) and "false".
 */
public class ConfigCondition {

    private final String operator;

    private final String property;

    private final String value;

    private final List<ConfigCondition> conditions;

    /**
     * Creates a condition.
     * @param operator the operator
     * @param property the key of the setting compared, for "equals" and "contains"
     * @param value the value compared with, for "equals" and "contains"
     * @param conditions the conditions combined, for "not", "and" and "or"
     */
    public ConfigCondition( String operator, String property, String value, List<ConfigCondition> conditions ) {
        this.operator = operator;
        this.property = property;
        this.value = value;
        this.conditions = conditions;
    }

    /**
     * Evaluates the condition.
     * @param values gives the current value of a setting by its key, null if not set
     * @return whether the condition holds
     */
    public boolean isTrue( Function<String, String> values ) {
        switch( operator ) {
            case "equals":
                return value.equals( String.valueOf( values.apply( property ) ) );
            case "contains":
                String current = values.apply( property );
                return current != null && current.contains( value );
            case "not":
                return !conditions.get( 0 ).isTrue( values );
            case "and":
                return conditions.stream().allMatch( condition -> condition.isTrue( values ) );
            case "or":
                return conditions.stream().anyMatch( condition -> condition.isTrue( values ) );
            default:
                return false;
        }
    }
}
