package com.inet.search;

/**
 * Host stand-in: one found entry of a search.
 */
public class SearchResultEntry
{

    private final Object id;

    /**
     * Creates the entry.
     * @param id the key of the entry
     */
    public SearchResultEntry( Object id )
    {
        this.id = id;
    }

    /**
     * Returns the key of the entry.
     * @return the key
     */
    public Object getId()
    {
        return id;
    }
}
