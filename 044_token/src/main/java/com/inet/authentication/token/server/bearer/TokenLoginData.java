package com.inet.authentication.token.server.bearer;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Objects;

/**
 * Wrapper for the additional data needed by a Bearer or HMAC token.
 */
@JsonData
public class TokenLoginData {

    /**
     * The stored hash of the token, never the token itself. The bearer provider checks tokens
     * against it, and the HMAC provider uses its ISO-8859-1 bytes as the HMAC key.
     */
    private String hash;

    private List<String> permissions;

    /**
     * Milliseconds as from System.currentTimeMillis(); stays 0 until setLastUsed is called.
     */
    private long lastUsed;

    /**
     * Leaves hash and permissions null; only the public constructor enforces non-null values.
     */
    private TokenLoginData() {
    }

    /**
     * Throws NullPointerException if either argument is null.
     */
    public TokenLoginData(String hash, List<String> permissions) {
        this.hash = Objects.requireNonNull(hash);
        this.permissions = Objects.requireNonNull(permissions);
    }

    /**
     * Get the hash of the token. The application stores only this hash, not the token itself.
     * @return the hash.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Get the permission IDs that this token is allowed to contain.
     * @return the permissions granted to this token. 
     */
    public List<String> getPermissions() {
        // Returns the stored list itself, so changes made by a caller change this object.
        return permissions;
    }

    /**
     * Returns the date when token was accessed the last time.
     * 
     * @return {@code System.currentTimeMillis()} of the time when token was accessed the last time.
     */
    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Sets the date when token was accessed the last time.
     * 
     * @param lastUsed {@code System.currentTimeMillis()} of the time when token was accessed the last time.
     */
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }
}
