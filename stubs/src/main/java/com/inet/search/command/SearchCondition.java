package com.inet.search.command;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: a condition on the values of one search tag; it matches if any value of the tag matches.
 * Values are compared ignoring case.
 */
public class SearchCondition extends SearchExpression
{

    /**
     * How a tag value is compared with the search term.
     */
    public enum SearchTermOperator
    {
        /** the value equals the term */
        Equals,
        /** the value starts with the term */
        StartsWith
    }

    private final String tag;

    private final SearchTermOperator operator;

    private final String term;

    /**
     * Creates the condition.
     * @param tag the search tag
     * @param operator the comparison
     * @param term the search term
     */
    public SearchCondition( String tag, SearchTermOperator operator, String term )
    {
        this.tag = tag;
        this.operator = operator;
        this.term = term.toLowerCase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches( Map<String, ? extends Collection<String>> tags )
    {
        Collection<String> values = tags.get( tag );
        if( values != null )
        {
            for( String value : values )
            {
                String lower = value.toLowerCase();
                if( operator == SearchTermOperator.Equals ? lower.equals( term ) : lower.startsWith( term ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
