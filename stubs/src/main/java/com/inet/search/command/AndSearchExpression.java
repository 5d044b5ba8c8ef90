package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: matches if all its expressions match.
 */
public class AndSearchExpression extends SearchExpression
{

    private final List<SearchExpression> expressions = new ArrayList<>();

    /**
     * Adds an expression.
     * @param expression the expression
     */
    public void add( SearchExpression expression )
    {
        expressions.add( expression );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches( Map<String, ? extends Collection<String>> tags )
    {
        for( SearchExpression expression : expressions )
        {
            if( !expression.matches( tags ) )
            {
                return false;
            }
        }
        return true;
    }
}
