package com.inet.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: a map in memory whose entries expire a time after they were stored (or, if so set, last
 * read).
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryStoreMap<K, V>
{

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    private volatile long timeoutMillis;

    private volatile boolean renewOnRead;

    /**
     * Creates a map whose entries expire 10 minutes after they were stored.
     */
    public MemoryStoreMap()
    {
        this( 600, false );
    }

    /**
     * Creates a map.
     * @param timeoutSeconds the seconds after which an entry expires
     * @param renewOnRead true if reading an entry starts its time again
     */
    public MemoryStoreMap( int timeoutSeconds, boolean renewOnRead )
    {
        setTimeout( timeoutSeconds, renewOnRead );
    }

    /**
     * Sets when entries expire.
     * @param timeoutSeconds the seconds after which an entry expires
     * @param renewOnRead true if reading an entry starts its time again
     */
    public void setTimeout( int timeoutSeconds, boolean renewOnRead )
    {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.renewOnRead = renewOnRead;
    }

    /**
     * Returns the value of a key.
     * @param key the key
     * @return the value or null if there is none or it expired
     */
    public V get( Object key )
    {
        Entry<V> entry = entries.get( key );
        if( entry == null )
        {
            return null;
        }
        long now = System.currentTimeMillis();
        if( entry.expires <= now )
        {
            entries.remove( key, entry );
            return null;
        }
        if( renewOnRead )
        {
            entry.expires = now + timeoutMillis;
        }
        return entry.value;
    }

    /**
     * Stores a value.
     * @param key the key
     * @param value the value
     * @return the value stored before or null
     */
    public V put( K key, V value )
    {
        removeExpired();
        Entry<V> old = entries.put( key, new Entry<>( value, System.currentTimeMillis() + timeoutMillis ) );
        return old == null || old.expires <= System.currentTimeMillis() ? null : old.value;
    }

    /**
     * Removes a key.
     * @param key the key
     * @return the value stored before or null
     */
    public V remove( Object key )
    {
        Entry<V> old = entries.remove( key );
        return old == null || old.expires <= System.currentTimeMillis() ? null : old.value;
    }

    /**
     * Removes all entries.
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Returns the keys of the entries that have not expired.
     * @return a copy of the keys
     */
    public Set<K> keySet()
    {
        removeExpired();
        return new HashSet<>( entries.keySet() );
    }

    /**
     * Removes the expired entries.
     */
    private void removeExpired()
    {
        long now = System.currentTimeMillis();
        for( Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext(); )
        {
            if( it.next().expires <= now )
            {
                it.remove();
            }
        }
    }

    /**
     * A value with the time it expires.
     * @param <V> the type of the value
     */
    private static class Entry<V>
    {

        private final V value;

        private volatile long expires;

        /**
         * Creates the entry.
         * @param value the value
         * @param expires when it expires, in milliseconds
         */
        Entry( V value, long expires )
        {
            this.value = value;
            this.expires = expires;
        }
    }
}
