package com.inet.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the users-and-groups endpoint {@code /host/users}, which stands in for the host's users-and-groups
 * GUI with plain JSON (see stubs/README.md). It works on the logged in user's account, or on the account of the
 * parameter {@code account} (a GUID) for an administrator:
 * <ul>
 * <li>{@code GET} returns the account's values of the registered user field definitions that are available for it,
 * and the registered user panels that are shown with the keys of their fields;</li>
 * <li>{@code POST} with a JSON object (field key to value as text) saves the values through their field definitions
 * ({@code convertFromString}, {@code validate}, {@code save}) and returns the new values.</li>
 * </ul>
 */
public class UsersEndpoint {

    private static final String PATH = "/host/users";

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    /**
     * Answers a request of the endpoint.
     * @param user the logged in account
     * @param req the request
     * @param resp the response
     * @return true if the request was one of the endpoint and is answered
     * @throws IOException if the request can't be read or answered
     */
    public static boolean handle( UserAccount user, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !PATH.equals( req.getRequestURI() ) ) {
            return false;
        }
        UserManager userManager = UserManager.getInstance();
        UserAccount account = user;
        try {
            String id = req.getParameter( "account" );
            if( id != null && !id.equals( user.getID().toString() ) ) {
                account = user.getAccountType() == UserAccountType.Administrator ? userManager.getUserAccount( GUID.valueOf( id ) ) : null;
                if( account == null ) {
                    resp.sendError( HttpServletResponse.SC_FORBIDDEN, "No access to account " + id );
                    return true;
                }
            }
            if( "POST".equals( req.getMethod() ) ) {
                String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                UserUpdateData data = new UserUpdateData();
                for( Map.Entry<String, JsonElement> entry : JsonParser.parseString( body ).getAsJsonObject().entrySet() ) {
                    UserFieldDefinition<?> field = field( entry.getKey(), account );
                    JsonElement value = entry.getValue();
                    Object converted = field.convertFromString( value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString() );
                    field.validate( converted );
                    field.save( account, data, converted );
                }
                userManager.updateUserData( account.getID(), data.getUserData() );
                userManager.updateLoginSettings( account.getID(), data.getAddedLoginSettings(), data.getRemovedLoginSettings() );
                account = userManager.getUserAccount( account.getID() );
            }
        } catch( ClientMessageException | IllegalArgumentException | IllegalStateException e ) {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return true;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put( "account", account.getID().toString() );
        answer.put( "name", account.getName() );
        Map<String, Object> values = new LinkedHashMap<>();
        for( FieldDefinition definition : ServerPluginManager.getInstance().get( FieldDefinition.class ) ) {
            if( definition instanceof UserFieldDefinition && ( (UserFieldDefinition<?>)definition ).isAvailable( account ) ) {
                values.put( definition.getKey(), ( (UserFieldDefinition<?>)definition ).getFieldValue( account ) );
            }
        }
        answer.put( "fields", values );
        List<Map<String, Object>> panels = new ArrayList<>(); // the panels of user fields that are shown, by priority
        List<FieldPanelDefinition> definitions = ServerPluginManager.getInstance().get( FieldPanelDefinition.class );
        definitions.sort( Comparator.comparingInt( FieldPanelDefinition::getPriority ) );
        for( FieldPanelDefinition definition : definitions ) {
            if( definition.getType() == Type.user && definition.isAvailable() ) {
                Map<String, Object> panel = new LinkedHashMap<>();
                panel.put( "key", definition.getKey() );
                panel.put( "displayName", definition.getDisplayName() );
                panel.put( "emptyHint", definition.getEmptyHint() );
                panel.put( "fields", ServerPluginManager.getInstance().get( FieldDefinition.class ).stream()
                                .filter( field -> definition.getKey().equals( field.getCategory() ) && values.containsKey( field.getKey() ) )
                                .map( FieldDefinition::getKey ).toList() );
                panels.add( panel );
            }
        }
        answer.put( "panels", panels );
        resp.setContentType( "application/json; charset=UTF-8" );
        resp.getWriter().write( GSON.toJson( answer ) );
        return true;
    }

    /**
     * Returns the user field definition of a key that is available for an account.
     * @param key the key
     * @param account the account
     * @return the definition
     * @throws IllegalArgumentException if there is none
     */
    private static UserFieldDefinition<?> field( String key, UserAccount account ) {
        for( FieldDefinition definition : ServerPluginManager.getInstance().get( FieldDefinition.class ) ) {
            if( definition instanceof UserFieldDefinition && definition.getKey().equals( key ) && ( (UserFieldDefinition<?>)definition ).isAvailable( account ) ) {
                return (UserFieldDefinition<?>)definition;
            }
        }
        throw new IllegalArgumentException( "No field " + key );
    }
}
