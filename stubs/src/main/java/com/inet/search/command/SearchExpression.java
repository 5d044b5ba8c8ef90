package com.inet.search.command;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: a part of a search command, matched against the search tags of one indexed entry.
 */
public abstract class SearchExpression
{

    /**
     * Whether an entry matches.
     * @param tags the values of the entry by search tag
     * @return true if it matches
     */
    public abstract boolean matches( Map<String, ? extends Collection<String>> tags );
}
