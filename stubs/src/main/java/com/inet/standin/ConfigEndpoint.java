package com.inet.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.AuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the configuration endpoint {@code /host/config}, which stands in for the host's
 * configuration GUI with plain JSON (see stubs/README.md):
 * <ul>
 * <li>{@code GET /host/config?key=K} lists what the registered {@link ConfigStructureProvider}s add for the key
 * (groups without a key);</li>
 * <li>{@code POST /host/config/validate?key=K} returns the messages of their {@code validate} for submitted values;</li>
 * <li>{@code POST /host/config/apply?key=K} stores valid values: those of a login method through its provider's
 * {@code applySettings} in the {@link LoginMethods}, others in the {@link Configuration}.</li>
 * </ul>
 * The parameters {@code key}, {@code advanced} and {@code method} are no values; every other parameter (of the query,
 * of a URL-encoded body, or a member of a JSON object as body) is a changed value.
 */
public class ConfigEndpoint {

    private static final String PATH = "/host/config";

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    /**
     * Answers a request of the configuration endpoint.
     * @param req the request
     * @param resp the response
     * @return true if the request was one of the endpoint and is answered
     * @throws IOException if the request can't be read or answered
     */
    public static boolean handle( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String path = req.getRequestURI();
        if( !path.equals( PATH ) && !path.startsWith( PATH + '/' ) ) {
            return false;
        }
        JsonObject answer;
        int status = HttpServletResponse.SC_OK;
        try {
            Request request = new Request( req );
            switch( path.substring( PATH.length() ) ) {
                case "":
                case "/":
                    answer = list( request );
                    break;
                case "/validate":
                    answer = new JsonObject();
                    answer.add( "messages", GSON.toJsonTree( validate( request ) ) );
                    break;
                case "/apply":
                    answer = apply( request );
                    if( !answer.has( "settings" ) ) {
                        status = HttpServletResponse.SC_BAD_REQUEST;
                    }
                    break;
                default:
                    status = HttpServletResponse.SC_NOT_FOUND;
                    answer = error( "unknown path " + path );
            }
        } catch( IllegalArgumentException | IllegalStateException e ) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            answer = error( String.valueOf( e.getMessage() ) );
        } catch( RuntimeException e ) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            answer = error( e.toString() );
        }
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=UTF-8" );
        resp.getWriter().write( GSON.toJson( answer ) );
        return true;
    }

    /**
     * Lists what the providers add for the key of the request.
     * @param request the request
     * @return the listing
     */
    private static JsonObject list( Request request ) {
        ConfigStructureSettings settings = request.settings();
        JsonObject answer = new JsonObject();
        answer.addProperty( "key", request.key );
        if( request.provider != null ) {
            answer.addProperty( "provider", request.provider.name() );
            // the name the GUI shows for the login method (the Map form, which hands on to the HashMap form of older releases)
            Map<String, String> methodSettings = request.method != null ? request.method.getSettings() : new HashMap<>();
            answer.addProperty( "displayName", request.provider.getDisplayName( methodSettings ) );
        }
        if( request.method != null ) {
            answer.addProperty( "method", request.methodIndex + 1 );
        }
        List<ConfigStructureProvider> providers = providers();
        if( request.key == null ) {
            Set<ConfigGroup> groups = new LinkedHashSet<>();
            providers.forEach( provider -> provider.addGroupsTo( groups, request.advanced, settings ) );
            answer.add( "groups", sorted( groups, ConfigGroup::getPosition ) );
            return answer;
        }
        Set<ConfigCategory> categories = new LinkedHashSet<>();
        Set<ConfigPropertyGroup> propertyGroups = new LinkedHashSet<>();
        Set<ConfigProperty> properties = new LinkedHashSet<>();
        for( ConfigStructureProvider provider : providers ) {
            provider.addCategoriesTo( categories, request.key, request.advanced, settings );
            provider.addPropertyGroupsTo( propertyGroups, request.key, request.advanced, settings );
            provider.addPropertiesTo( properties, request.key, request.advanced, settings );
        }
        List<ConfigConditionAction> actions = conditions( request, settings );
        JsonArray categoryList = sorted( categories, ConfigCategory::getPosition );
        for( JsonElement category : categoryList ) {
            String categoryKey = category.getAsJsonObject().get( "key" ).getAsString();
            for( ConfigStructureProvider provider : providers ) {
                URL icon = provider.getCategoryIcon( categoryKey );
                if( icon != null ) {
                    category.getAsJsonObject().addProperty( "icon", icon.toString() );
                }
            }
        }
        answer.add( "categories", categoryList );
        answer.add( "propertyGroups", sorted( propertyGroups, ConfigPropertyGroup::getPosition ) );
        Map<String, String> shown = new HashMap<>();
        properties.forEach( property -> shown.put( property.getKey(), property.getValue() ) );
        // a setting that is not set counts with the value its property shows (e.g. its default)
        Function<String, String> values = key -> settings.getValue( key ) != null ? settings.getValue( key ) : shown.get( key );
        JsonArray propertyList = sorted( properties, ConfigProperty::getPosition );
        for( JsonElement element : propertyList ) {
            JsonObject property = element.getAsJsonObject();
            String propertyKey = property.get( "key" ).getAsString();
            property.addProperty( "visible", holds( actions, "visible", propertyKey, values ) );
            property.addProperty( "enabled", holds( actions, "enable", propertyKey, values ) );
        }
        answer.add( "properties", propertyList );
        JsonArray actionList = new JsonArray();
        for( ConfigConditionAction action : actions ) {
            JsonObject json = GSON.toJsonTree( action ).getAsJsonObject();
            json.addProperty( "holds", action.getCondition().isTrue( values ) );
            actionList.add( json );
        }
        answer.add( "conditions", actionList );
        if( request.method != null ) {
            answer.add( "values", GSON.toJsonTree( request.guiValues ) );
        }
        return answer;
    }

    /**
     * Validates the values of the request with all providers.
     * @param request the request
     * @return the messages
     */
    private static ArrayList<ConfigValidationMsg> validate( Request request ) {
        ConfigStructureSettings settings = request.settings();
        ArrayList<ConfigConditionAction> actions = conditions( request, settings );
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        for( ConfigStructureProvider provider : providers() ) {
            provider.validate( request.key, messages, actions, settings );
        }
        return messages;
    }

    /**
     * Stores the values of the request if no message of the validation is "Invalid".
     * @param request the request
     * @return the messages, and the stored settings if stored
     */
    private static JsonObject apply( Request request ) {
        ArrayList<ConfigValidationMsg> messages = validate( request );
        JsonObject answer = new JsonObject();
        answer.add( "messages", GSON.toJsonTree( messages ) );
        if( messages.stream().anyMatch( message -> message.getType() == ConfigValidationMsg.Type.Invalid ) ) {
            return answer;
        }
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        if( request.provider != null ) {
            Map<String, String> submitted = new HashMap<>( request.guiStrings );
            submitted.putAll( request.changed );
            // a table (a list in GUI form, e.g. ldap.loginurl) goes to applySettings as the list of its rows, as the GUI sends it
            request.guiValues.forEach( ( name, value ) -> {
                String text = submitted.get( name );
                if( value instanceof List && text != null && text.startsWith( "[" ) ) {
                    ( (Map)submitted ).put( name, GSON.fromJson( text, List.class ) );
                }
            } );
            List<Map<String, String>> original = new ArrayList<>();
            for( LoginMethods.Method method : LoginMethods.get().getMethods() ) {
                if( method.getProvider().equals( request.provider.name() ) ) {
                    original.add( method.getSettings() );
                }
            }
            Map<String, String> stored = request.provider.applySettings( submitted, configuration, original );
            int index = LoginMethods.get().store( request.methodIndex, request.provider.name(), stored );
            answer.addProperty( "provider", request.provider.name() );
            answer.addProperty( "method", index + 1 );
            answer.add( "settings", GSON.toJsonTree( stored ) );
        } else {
            request.changed.forEach( configuration::put );
            answer.add( "settings", GSON.toJsonTree( request.changed ) );
        }
        return answer;
    }

    /**
     * Collects the condition actions of the key of the request.
     * @param request the request
     * @param settings the current values
     * @return the actions
     */
    private static ArrayList<ConfigConditionAction> conditions( Request request, ConfigStructureSettings settings ) {
        ArrayList<ConfigConditionAction> actions = new ArrayList<>();
        if( request.key != null ) {
            providers().forEach( provider -> provider.addConditionsTo( actions, request.key, request.advanced, settings ) );
        }
        return actions;
    }

    /**
     * Whether all condition actions of a kind on a property hold.
     * @param actions the actions
     * @param kind "visible" or "enable"
     * @param propertyKey the key of the property
     * @param values the current values
     * @return true if no such action fails
     */
    private static boolean holds( List<ConfigConditionAction> actions, String kind, String propertyKey, Function<String, String> values ) {
        return actions.stream().filter( action -> kind.equals( action.getAction() ) && propertyKey.equals( action.getProperty() ) )
                      .allMatch( action -> action.getCondition().isTrue( values ) );
    }

    /**
     * Returns the registered structure providers.
     * @return the providers
     */
    private static List<ConfigStructureProvider> providers() {
        return ServerPluginManager.getInstance().get( ConfigStructureProvider.class );
    }

    /**
     * Returns model objects as JSON, ordered by their position.
     * @param items the objects
     * @param position gives the position of an object
     * @param <T> the type
     * @return the JSON array
     */
    private static <T> JsonArray sorted( Set<T> items, ToIntFunction<T> position ) {
        List<T> list = new ArrayList<>( items );
        list.sort( Comparator.comparingInt( position ) );
        return GSON.toJsonTree( list ).getAsJsonArray();
    }

    /**
     * Returns an error answer.
     * @param message the message
     * @return the answer
     */
    private static JsonObject error( String message ) {
        JsonObject answer = new JsonObject();
        answer.addProperty( "error", message );
        return answer;
    }

    /**
     * A request of the endpoint: the key, the changed values and the login method the key stands for.
     */
    private static class Request {

        private final String key;

        private final boolean advanced;

        private final Locale locale;

        private final Map<String, String> changed = new LinkedHashMap<>();

        private AuthenticationProvider provider;

        private int methodIndex = -1;

        private LoginMethods.Method method;

        private final Map<String, Object> guiValues = new LinkedHashMap<>();

        private final Map<String, String> guiStrings = new LinkedHashMap<>();

        /**
         * Reads a request.
         * @param req the HTTP request
         * @throws IOException if the body can't be read
         */
        private Request( HttpServletRequest req ) throws IOException {
            Map<String, String> parameters = new LinkedHashMap<>();
            parse( req.getQueryString(), parameters );
            String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
            if( body.startsWith( "{" ) ) {
                for( Map.Entry<String, JsonElement> entry : JsonParser.parseString( body ).getAsJsonObject().entrySet() ) {
                    JsonElement value = entry.getValue();
                    parameters.put( entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString() );
                }
            } else {
                parse( body, parameters );
            }
            String keyParam = parameters.remove( "key" );
            key = keyParam == null || keyParam.isEmpty() ? null : keyParam;
            advanced = Boolean.parseBoolean( parameters.remove( "advanced" ) );
            String methodParam = parameters.remove( "method" );
            locale = req.getLocale();
            changed.putAll( parameters );
            findLoginMethod( methodParam );
        }

        /**
         * Adds the parameters of a URL-encoded text (query or form).
         * @param text the text, may be null
         * @param parameters the parameters to add to
         */
        private static void parse( String text, Map<String, String> parameters ) {
            if( text == null || text.isEmpty() ) {
                return;
            }
            for( String pair : text.split( "&" ) ) {
                int equals = pair.indexOf( '=' );
                String name = URLDecoder.decode( equals < 0 ? pair : pair.substring( 0, equals ), StandardCharsets.UTF_8 );
                parameters.put( name, equals < 0 ? "" : URLDecoder.decode( pair.substring( equals + 1 ), StandardCharsets.UTF_8 ) );
            }
        }

        /**
         * Finds the provider whose login method the key stands for: the one named in the key
         * ({@code <name>.action}), otherwise the one the value "logintype" names; and the stored login method
         * of it (the given number, 1 for the first, or else the first of the provider).
         * @param methodParam the number of the login method, or null
         */
        private void findLoginMethod( String methodParam ) {
            if( key == null ) {
                return;
            }
            List<AuthenticationProvider> providers = ServerPluginManager.getInstance().get( AuthenticationProvider.class );
            for( AuthenticationProvider candidate : providers ) {
                if( key.equals( candidate.name() + ".action" ) ) {
                    provider = candidate;
                }
            }
            List<LoginMethods.Method> methods = LoginMethods.get().getMethods();
            if( methodParam != null ) {
                methodIndex = Integer.parseInt( methodParam ) - 1;
                if( methodIndex < 0 || methodIndex >= methods.size() ) {
                    throw new IllegalArgumentException( "no login method " + methodParam );
                }
                method = methods.get( methodIndex );
            }
            String loginType = changed.containsKey( "logintype" ) ? changed.get( "logintype" )
                            : method != null ? method.getSettings().getOrDefault( "logintype", method.getProvider() ) : null;
            for( AuthenticationProvider candidate : providers ) {
                if( provider == null && candidate.name().equals( loginType ) ) {
                    provider = candidate;
                }
            }
            if( provider == null ) {
                return;
            }
            if( method != null && !method.getProvider().equals( provider.name() ) ) {
                throw new IllegalArgumentException( "login method " + methodParam + " is no login method of " + provider.name() );
            }
            for( int i = 0; i < methods.size() && method == null; i++ ) {
                if( methods.get( i ).getProvider().equals( provider.name() ) ) {
                    methodIndex = i;
                    method = methods.get( i );
                }
            }
            if( method != null ) {
                guiValues.putAll( method.getSettings() );
                if( !guiValues.containsKey( "logintype" ) && "system.action".equals( key ) ) {
                    guiValues.put( "logintype", provider.name() );
                }
                provider.transformGuiProperties( guiValues );
                guiValues.forEach( ( name, value ) -> guiStrings.put( name, value == null || value instanceof String ? (String)value : new Gson().toJson( value ) ) ); // compact, as the GUI sends it
            }
        }

        /**
         * Returns the values the providers work on: the configuration, the login method's values in the form of
         * the GUI over it, and the changed values.
         * @return the settings
         */
        private ConfigStructureSettings settings() {
            Map<String, String> stored = new HashMap<>();
            ConfigurationManager.getInstance().getCurrent().getProperties().forEach( ( name, value ) -> stored.put( (String)name, (String)value ) );
            for( java.lang.reflect.Field field : ConfigKey.class.getFields() ) {
                // a configuration key of the host that is not set has its default value
                if( field.getType() == ConfigKey.class && java.lang.reflect.Modifier.isStatic( field.getModifiers() ) ) {
                    try {
                        ConfigKey configKey = (ConfigKey)field.get( null );
                        stored.putIfAbsent( configKey.getKey(), configKey.getCurrent() );
                    } catch( IllegalAccessException e ) {
                        throw new IllegalStateException( e );
                    }
                }
            }
            stored.putAll( guiStrings );
            return new ConfigStructureSettings( stored, changed, locale );
        }
    }
}
