package com.inet.authentication.token.server;

/**
 * Interface for token holders that need to persist their data.
 */
public interface TokenSaver
{
    /**
     * Implement this method to save your data.
     */
    public void save();
}
