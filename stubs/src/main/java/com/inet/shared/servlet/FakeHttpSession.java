/*
 * Attributes live in a concurrent map; unlike a container session, this one never expires.
 */
package com.inet.shared.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

/**
 * Host stand-in: a session that lives only in memory for one request and is never sent to the client as a
 * cookie, e.g. for a request that logs in with a token.
 */
public class FakeHttpSession implements HttpSession
{

    private final String id = UUID.randomUUID().toString();

    private final long created = System.currentTimeMillis();

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private int maxInactiveInterval = 60;

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCreationTime()
    {
        return created;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastAccessedTime()
    {
        return created;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServletContext getServletContext()
    {
        // Null here; a container returns its context.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxInactiveInterval( int interval )
    {
        maxInactiveInterval = interval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxInactiveInterval()
    {
        return maxInactiveInterval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute( String name )
    {
        return attributes.get( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<String> getAttributeNames()
    {
        return Collections.enumeration( attributes.keySet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute( String name, Object value )
    {
        if( value == null )
        {
            attributes.remove( name );
        }
        else
        {
            attributes.put( name, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAttribute( String name )
    {
        attributes.remove( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidate()
    {
        // Only clears the attributes; a container session becomes invalid and later calls throw
        // IllegalStateException.
        attributes.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNew()
    {
        return true;
    }
}
