package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Host stand-in: a generic type for reading JSON, such as {@code List<TwoFactorSetting>}.
 */
public class JsonParameterizedType implements ParameterizedType
{

    private final Type rawType;

    private final Type[] typeArguments;

    /**
     * Creates the type.
     * @param rawType the class, e.g. {@code List.class}
     * @param typeArguments the type arguments
     */
    public JsonParameterizedType( Type rawType, Type... typeArguments )
    {
        this.rawType = rawType;
        this.typeArguments = typeArguments.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type[] getActualTypeArguments()
    {
        return typeArguments.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getRawType()
    {
        return rawType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getOwnerType()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return rawType.getTypeName() + Arrays.toString( typeArguments ).replace( '[', '<' ).replace( ']', '>' );
    }
}
