package com.inet.search.index;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;

/**
 * Host stand-in: searches entries by the values of their search tags. The index is built from the current
 * data on every search, which is enough for the few entries of the stand-in.
 * @param <K> the key of an entry
 */
public class IndexSearchEngine<K>
{

    private final Supplier<Map<K, Map<String, Set<String>>>> index;

    /**
     * Creates the engine.
     * @param index gives the values by search tag of every entry
     */
    public IndexSearchEngine( Supplier<Map<K, Map<String, Set<String>>>> index )
    {
        this.index = index;
    }

    /**
     * Returns the keys of the found entries.
     * @param command the search
     * @return the keys
     */
    public Set<K> simpleSearch( SearchCommand command )
    {
        Set<K> result = new LinkedHashSet<>();
        for( Map.Entry<K, Map<String, Set<String>>> entry : index.get().entrySet() )
        {
            if( command.matches( entry.getValue() ) )
            {
                result.add( entry.getKey() );
            }
        }
        return result;
    }

    /**
     * Returns the found entries.
     * @param command the search
     * @return the result
     */
    public SearchResult search( SearchCommand command )
    {
        List<SearchResultEntry> entries = new ArrayList<>();
        for( K key : simpleSearch( command ) )
        {
            entries.add( new SearchResultEntry( key ) );
        }
        return new SearchResult( entries );
    }
}
