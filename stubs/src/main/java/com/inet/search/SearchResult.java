package com.inet.search;

import java.util.List;

/**
 * Host stand-in: the result of a search.
 */
public class SearchResult
{

    private final List<SearchResultEntry> entries;

    /**
     * Creates the result.
     * @param entries the found entries
     */
    public SearchResult( List<SearchResultEntry> entries )
    {
        this.entries = entries;
    }

    /**
     * Returns the found entries.
     * @return the entries
     */
    public List<SearchResultEntry> getEntries()
    {
        return entries;
    }
}
