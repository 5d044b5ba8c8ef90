/*
 * Reads and writes a user's token login settings as a list of TokenFieldValueData for the
 * "user.token" field. getFieldValue reloads the account and turns the JSON additional data of each
 * token login setting into one entry. convertFromString passes the client's JSON list to
 * parseValues. save matches the submitted entries against the existing token settings by login ID,
 * records added and removed settings on the UserUpdateData, and then starts a background
 * TokenManager save. isAvailable shows the field only to users with the token authentication
 * permission.
 */
package com.inet.authentication.token.usersandgroups;

import com.inet.authentication.base.LoginManager;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.authentication.token.server.TokenManager;
import com.inet.authentication.token.server.bearer.TokenLoginData;
import com.inet.authentication.token.usersandgroups.data.TokenFieldValue;
import com.inet.authentication.token.usersandgroups.data.TokenFieldValueData;
import com.inet.classloader.translations.TranslationKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This class represents a cell in the "User and Groups" overview, containing the values for all the login sources (tokens), a specific user has registered.
 */
public class TokenFieldDefinition extends UserFieldDefinition<List<TokenFieldValueData>> {

  public TokenFieldDefinition() {
    super("user.token", "token", "fieldtype_token_authentication", 100);
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public FieldValue getFieldValue(@Nullable UserAccount user) {
    return new TokenFieldValue(readTokenFieldValues(user));
  }

  /**
   * Returns a List of {@link TokenFieldValueData} with each representing one login source, the provided user has registered.
   * 
   * @param user the account form which the {@link TokenFieldValueData} should be read
   * @return a List of {@link TokenFieldValueData}
   */
  private List<TokenFieldValueData> readTokenFieldValues(UserAccount user) {
    List<TokenFieldValueData> tokens = new ArrayList<>();
    if (user != null) {
      // reload the account to read its current login settings
      user = UserManager.getInstance().getUserAccount(user.getID());
      Json json = new Json();
      List<LoginSettings> loginSettings = user.getLoginSettings();
      for (LoginSettings ls : loginSettings) {
        String loginSource = ls.getLoginSource();
        // Only token login sources with non-empty additional data produce an entry, because the
        // data is parsed as TokenLoginData.
        if (!LoginManager.isTokenLoginSource(loginSource)) {
          continue;
        }
        String additionalData = ls.getAdditionalData();
        if (StringFunctions.isEmpty(additionalData)) {
          continue;
        }
        try {
          TokenLoginData tokenLoginData = json.fromJson(additionalData, TokenLoginData.class);
          // The token argument is null, so the token value itself is never part of what is read.
          // Only the source, login ID, display name, permissions and last-used time are passed on.
          tokens.add(TokenFieldValueData.from(loginSource, ls.getLoginID(), null, ls.getDisplayName(), tokenLoginData.getPermissions(), tokenLoginData.getLastUsed()));
        } catch (Throwable t){
            UsersAndGroups.LOGGER.error("Corrupted token login data at user " + user.getID().toString());
        }
      }
    }
    return tokens;
  }

  public List<TokenFieldValueData> parseValues(String values) {
    // Null or empty input gives null, not an empty list.
    if (values == null || values.isEmpty()) {
      return null;
    }
    try {
      return new Json().fromJson(values, List.class, TokenFieldValueData.class);
    } catch (JsonException | ClassCastException e) {
      // Parse and cast failures are turned into a ClientMessageException that carries a
      // user-readable message.
      throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
    }
  }

  @Override
  public void save(UserAccount user, UserUpdateData data, Object values) {
    List<TokenFieldValueData> tokens = (List<TokenFieldValueData>) values;
    List<LoginSettings> oldLoginSettings = user != null ? user.getLoginSettings() : Collections.emptyList();
    // Existing token settings are keyed by login ID. If two settings share an ID, Collectors.toMap
    // throws IllegalStateException.
    Map<String, LoginSettings> settingsMap = oldLoginSettings.stream().filter(s -> LoginManager.isTokenLoginSource(s.getLoginSource())).collect(Collectors.toMap(s -> s.getLoginID(), Function.identity()));
    Json json = new Json();
    for (TokenFieldValueData token : tokens) {
      String loginSource = token.getLoginSource();
      String tokenId = token.getTokenId();
      String description = token.getDescription();
      String tokenValue = token.getToken();
      String hash;
      LoginSettings oldSettings = settingsMap.get(tokenId);
      switch (loginSource) {
        case "bearer":
          // Bearer: a submitted value is hashed. Without a value, the stored hash of the setting
          // with the same ID is kept. An entry with neither is dropped.
          if (tokenValue != null) {
            hash = TokenManager.hashToken(tokenValue);
          } else if (oldSettings != null) {
            hash = json.fromJson(oldSettings.getAdditionalData(), TokenLoginData.class).getHash();
          } else {
            continue;
          }
          break;
        case "hmac":
          if (tokenValue != null) {
            // HMAC: the decoded key bytes are kept as an ISO-8859-1 string, which maps each byte
            // to exactly one char. The old setting is removed because the login ID changes below.
            byte[] key = Base64.getDecoder().decode(tokenValue);
            hash = new String(key, StandardCharsets.ISO_8859_1);
            if (oldSettings != null) {
              data.addRemovedLoginSettings(oldSettings);
            }
            // A description that only repeated the old ID is cleared, so it does not show the
            // replaced ID.
            if (Objects.equals(description, tokenId)) {
              description = null;
            }
            // The new login ID is the first half of the encoded value. For example, a 45-character
            // value gives a 22-character ID, because of integer division.
            tokenId = tokenValue.substring(0, tokenValue.length() / 2);
          } else if (oldSettings != null) {
            hash = json.fromJson(oldSettings.getAdditionalData(), TokenLoginData.class).getHash();
          } else {
            continue;
          }
          break;
        default:
          throw new InternalError(loginSource);
      }
      // Every kept entry is written again with its submitted permissions and last-used time,
      // including entries that did not change.
      TokenLoginData loginData = new TokenLoginData(hash, token.getPermissions());
      loginData.setLastUsed(token.getLastUsed());
      String additionalData = json.toJson(loginData);
      LoginSettings loginSettings = new LoginSettings(loginSource, tokenId, additionalData, description);
      data.addAddedLoginSettings(loginSettings);
    }
    // remove the token login settings which are no longer contained in the values
    for (LoginSettings oldSettings : settingsMap.values()) {
      // Stored token settings whose ID matches no submitted entry's ID are removed.
      if (!containsSettings(tokens, oldSettings)) {
        data.addRemovedLoginSettings(oldSettings);
      }
    }

    // saveAll runs on the common ForkJoinPool, so save returns without waiting for it.
    ForkJoinPool.commonPool().execute(() -> {
      TokenManager.INSTANCE.saveAll();
    });
  }

  private boolean containsSettings(List<TokenFieldValueData> tokens, LoginSettings oldSettings) {
    for (TokenFieldValueData token : tokens) {
      if (Objects.equals(token.getTokenId(), oldSettings.getLoginID())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAvailable(UserAccount user) {
    if (!SystemPermissionChecker.hasAnyPermission(user, TokenAuthenticationServerPlugin.TOKEN_AUTHENTICATION_PERMISSION)) {
      return false;
    }
    return true;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public TranslationKey getLabelTranslationKey() {
    return null;
  }

  @Override
  public Object convertFromString(String rawValue) {
    return parseValues(rawValue);
  }
}
