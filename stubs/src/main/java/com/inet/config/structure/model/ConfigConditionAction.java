package com.inet.config.structure.model;

/**
 * Host stand-in: what the GUI does with a setting while a condition holds; the action is "visible" (shown
 * only while the condition holds) or "enable" (editable only while it holds).
 */
public class ConfigConditionAction {

    private final String action;

    private final String property;

    private final ConfigCondition condition;

    /**
     * Creates an action.
     * @param action "visible" or "enable"
     * @param property the key of the setting acted on
     * @param condition the condition
     */
    public ConfigConditionAction( String action, String property, ConfigCondition condition ) {
        this.action = action;
        this.property = property;
        this.condition = condition;
    }

    /**
     * Returns the action, "visible" or "enable".
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Returns the key of the setting acted on.
     * @return the key
     */
    public String getProperty() {
        return property;
    }

    /**
     * Returns the condition.
     * @return the condition
     */
    public ConfigCondition getCondition() {
        return condition;
    }
}
