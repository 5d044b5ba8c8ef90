package com.inet.search.command;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: a search; an entry is found if it matches all expressions.
 */
public class SearchCommand
{

    private final AndSearchExpression expression = new AndSearchExpression();

    /**
     * Creates the search.
     * @param expressions the expressions
     */
    public SearchCommand( SearchExpression... expressions )
    {
        for( SearchExpression e : expressions )
        {
            expression.add( e );
        }
    }

    /**
     * Whether an entry is found.
     * @param tags the values of the entry by search tag
     * @return true if it matches
     */
    public boolean matches( Map<String, ? extends Collection<String>> tags )
    {
        return expression.matches( tags );
    }
}
