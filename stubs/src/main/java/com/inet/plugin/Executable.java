package com.inet.plugin;

/**
 * Host stand-in: a piece of code that the plugin manager runs.
 */
@FunctionalInterface
public interface Executable {

    /**
     * Runs the code.
     * @throws Exception if it fails
     */
    void execute() throws Exception;
}
