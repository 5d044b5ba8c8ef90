package com.inet.lib.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * Host stand-in: writes objects as JSON and reads them back, handing on to Gson.
 * <p>
 * Objects are written field by field (also private fields, without getters); null fields are left out; a
 * {@link GUID} is a string. Where the wanted type gives no element type (e.g. {@code HashMap.class},
 * {@code List.class}, {@code Map<String, Object>}), JSON objects become {@code HashMap}s, arrays
 * {@code ArrayList}s, whole numbers {@code Long}s and other numbers {@code Double}s.
 */
public class Json
{

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
                    .registerTypeAdapter( GUID.class, new GuidAdapter().nullSafe() )
                    .registerTypeAdapterFactory( new PlainValuesFactory() )
                    .setObjectToNumberStrategy( ToNumberPolicy.LONG_OR_DOUBLE ).create();

    /**
     * Writes an object as JSON.
     * @param value the object, may be null
     * @return the JSON text
     */
    public String toJson( Object value )
    {
        return GSON.toJson( value );
    }

    /**
     * Writes an object as JSON (UTF-8) to a stream. The stream is flushed, not closed.
     * @param value the object, may be null
     * @param out the stream
     * @throws IOException if writing fails
     */
    public void toJson( Object value, OutputStream out ) throws IOException
    {
        Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        try
        {
            GSON.toJson( value, writer );
        }
        catch( JsonIOException e )
        {
            throw new IOException( e.getMessage(), e );
        }
        writer.flush();
    }

    /**
     * Reads an object from JSON.
     * @param json the JSON text
     * @param type the class of the object
     * @param <T> the type
     * @return the object; null for an empty text
     * @throws JsonException if the text is no JSON of that type
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        return fromJson( json, (Type)type );
    }

    /**
     * Reads an object of a generic type from JSON, e.g. with a {@link JsonParameterizedType}.
     * @param json the JSON text
     * @param type the type of the object
     * @param <T> the type
     * @return the object; null for an empty text
     * @throws JsonException if the text is no JSON of that type
     */
    public <T> T fromJson( String json, Type type )
    {
        if( json == null )
        {
            return null;
        }
        return fromJson( new StringReader( json ), type );
    }

    /**
     * Reads an object of a generic class from JSON, e.g. {@code fromJson( text, List.class, Item.class )}.
     * @param json the JSON text
     * @param type the generic class
     * @param typeArguments its type arguments
     * @param <T> the type
     * @return the object; null for an empty text
     * @throws JsonException if the text is no JSON of that type
     */
    public <T> T fromJson( String json, Class<?> type, Class<?>... typeArguments )
    {
        return fromJson( json, new JsonParameterizedType( type, typeArguments ) );
    }

    /**
     * Reads a map or collection from JSON and notes the fields of every nested JSON object: the map read for
     * such an object is a key of {@code fieldMap}; its value holds the object's fields as text, a nested object
     * or array as its JSON text.
     * @param json the JSON text
     * @param type the class of the result, e.g. {@code HashMap.class}
     * @param fieldMap receives the fields of the nested objects; may be null
     * @param options not used by the stand-in
     * @param <T> the type
     * @return the result; null for an empty text
     * @throws JsonException if the text is no JSON of that type
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( String json, Class<T> type, Map<Object, Map<String, String>> fieldMap, Object options )
    {
        if( fieldMap == null || !( Map.class.isAssignableFrom( type ) || Collection.class.isAssignableFrom( type ) ) )
        {
            return fromJson( json, type );
        }
        try
        {
            JsonElement tree = json == null || json.trim().isEmpty() ? null : JsonParser.parseString( json );
            return (T)toPlain( tree, type, fieldMap, true );
        }
        catch( JsonParseException | IllegalStateException e )
        {
            throw new JsonException( e.getMessage(), e );
        }
    }

    /**
     * Reads an object from a JSON stream (UTF-8). The stream is not closed.
     * @param in the stream
     * @param type the class of the object
     * @param <T> the type
     * @return the object; null for an empty stream
     * @throws JsonException if the stream holds no JSON of that type
     */
    public <T> T fromJson( InputStream in, Class<T> type )
    {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), type );
    }

    /**
     * Reads an object from JSON text in UTF-8.
     * @param data the bytes of the text
     * @param type the class of the object
     * @param <T> the type
     * @return the object; null for no text
     * @throws JsonException if the text is no JSON of that type
     */
    public <T> T fromJson( byte[] data, Class<T> type )
    {
        return fromJson( new ByteArrayInputStream( data ), type );
    }

    /**
     * Reads an object from a JSON reader. The reader is not closed.
     * @param reader the reader
     * @param type the class of the object
     * @param <T> the type
     * @return the object; null for no text
     * @throws JsonException if the text is no JSON of that type
     */
    public <T> T fromJson( Reader reader, Class<T> type )
    {
        return fromJson( reader, (Type)type );
    }

    /**
     * Reads an object of a type from a reader.
     * @param reader the reader
     * @param type the type
     * @param <T> the type
     * @return the object or null
     * @throws JsonException if the text is no JSON of that type
     */
    private static <T> T fromJson( Reader reader, Type type )
    {
        try
        {
            @SuppressWarnings( "unchecked" )
            T result = (T)GSON.fromJson( reader, TypeToken.get( type ) );
            return result;
        }
        catch( JsonParseException | IllegalStateException | ClassCastException e )
        {
            throw new JsonException( e.getMessage(), e );
        }
    }

    /**
     * Turns a JSON tree into plain Java values.
     * @param element the tree, may be null
     * @param type the wanted class or null for the default
     * @param fieldMap receives the fields of nested objects, or null
     * @param top whether this is the outermost value
     * @return the value
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object toPlain( JsonElement element, Class<?> type, Map<Object, Map<String, String>> fieldMap, boolean top )
    {
        if( element == null || element.isJsonNull() )
        {
            return null;
        }
        if( element.isJsonPrimitive() )
        {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if( primitive.isBoolean() )
            {
                return primitive.getAsBoolean();
            }
            if( primitive.isNumber() )
            {
                BigDecimal number = primitive.getAsBigDecimal();
                String text = primitive.getAsString();
                if( text.indexOf( '.' ) < 0 && text.indexOf( 'e' ) < 0 && text.indexOf( 'E' ) < 0 )
                {
                    try
                    {
                        return number.longValueExact();
                    }
                    catch( ArithmeticException e )
                    {
                        return number.doubleValue();
                    }
                }
                return number.doubleValue();
            }
            return primitive.getAsString();
        }
        if( element.isJsonArray() )
        {
            if( type != null && Map.class.isAssignableFrom( type ) )
            {
                throw new IllegalStateException( "Expected a JSON object but found an array" );
            }
            Collection list = (Collection)create( type, Collection.class );
            for( JsonElement child : element.getAsJsonArray() )
            {
                list.add( toPlain( child, null, fieldMap, false ) );
            }
            return list;
        }
        if( type != null && Collection.class.isAssignableFrom( type ) )
        {
            throw new IllegalStateException( "Expected a JSON array but found an object" );
        }
        JsonObject object = element.getAsJsonObject();
        Map map = (Map)create( type, Map.class );
        Map<String, String> fields = new LinkedHashMap<>();
        for( Map.Entry<String, JsonElement> entry : object.entrySet() )
        {
            JsonElement value = entry.getValue();
            map.put( entry.getKey(), toPlain( value, null, fieldMap, false ) );
            fields.put( entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString() );
        }
        if( fieldMap != null && !top )
        {
            fieldMap.put( map, fields );
        }
        return map;
    }

    /**
     * Creates an empty map or collection of the wanted class.
     * @param type the wanted class or null
     * @param kind Map or Collection
     * @return the new object
     */
    private static Object create( Class<?> type, Class<?> kind )
    {
        if( type != null && !type.isInterface() && !Modifier.isAbstract( type.getModifiers() ) )
        {
            try
            {
                return type.getDeclaredConstructor().newInstance();
            }
            catch( ReflectiveOperationException e )
            {
                // use the default below
            }
        }
        if( kind == Map.class )
        {
            return type != null && SortedMap.class.isAssignableFrom( type ) ? new TreeMap<>() : new HashMap<>();
        }
        if( type != null && Set.class.isAssignableFrom( type ) )
        {
            return SortedSet.class.isAssignableFrom( type ) ? new TreeSet<>() : new LinkedHashSet<>();
        }
        return new ArrayList<>();
    }

    /**
     * Reads maps and collections without an element type as plain values.
     */
    private static class PlainValuesFactory implements TypeAdapterFactory
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> typeToken )
        {
            Class<? super T> raw = typeToken.getRawType();
            Type type = typeToken.getType();
            boolean isMap = Map.class.isAssignableFrom( raw );
            if( !isMap && !Collection.class.isAssignableFrom( raw ) )
            {
                return null;
            }
            if( type instanceof Class )
            {
                if( raw.getTypeParameters().length == 0 )
                {
                    return null;
                }
            }
            else if( type instanceof ParameterizedType )
            {
                Type[] args = ( (ParameterizedType)type ).getActualTypeArguments();
                if( args.length != ( isMap ? 2 : 1 ) || !isUntyped( args[args.length - 1] ) )
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, typeToken );
            return new TypeAdapter<T>()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void write( JsonWriter out, T value ) throws IOException
                {
                    delegate.write( out, value );
                }

                /**
                 * {@inheritDoc}
                 */
                @SuppressWarnings( "unchecked" )
                @Override
                public T read( JsonReader in ) throws IOException
                {
                    if( in.peek() == JsonToken.NULL )
                    {
                        in.nextNull();
                        return null;
                    }
                    return (T)toPlain( JsonParser.parseReader( in ), raw, null, true );
                }
            };
        }

        /**
         * Whether a type argument says nothing about the values.
         * @param type the type argument
         * @return true for Object, a wildcard up to Object or a type variable
         */
        private static boolean isUntyped( Type type )
        {
            if( type == Object.class || type instanceof TypeVariable )
            {
                return true;
            }
            return type instanceof WildcardType && ( (WildcardType)type ).getUpperBounds()[0] == Object.class;
        }
    }

    /**
     * Writes a GUID as its string.
     */
    private static class GuidAdapter extends TypeAdapter<GUID>
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( JsonWriter out, GUID value ) throws IOException
        {
            out.value( value.toString() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GUID read( JsonReader in ) throws IOException
        {
            return GUID.valueOf( in.nextString() );
        }
    }
}
