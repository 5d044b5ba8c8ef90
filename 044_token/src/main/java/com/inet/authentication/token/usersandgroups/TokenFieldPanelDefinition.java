/*
 * Declares the token panel "user.token" on standard user accounts, with a localized title and
 * empty hint. isAvailable shows the panel only when at least one registered authentication is a
 * token login source. Viewing and editing use the same levels: 0 for one's own data and 3 for
 * another user's.
 */
package com.inet.authentication.token.usersandgroups;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.token.TokenAuthenticationServerPlugin;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.List;

/**
 * This class represents a panel off assigned login tokens in the "User and Groups" page.
 */
public class TokenFieldPanelDefinition extends FieldPanelDefinition {

  public TokenFieldPanelDefinition() {
    super(Type.user, UserAccountType.Standard.name(), "user.token", 3000);
  }

  @Override
  public String getDisplayName() {
    return TokenAuthenticationServerPlugin.MSG.getMsg("uag.token.displayName");
  }

  @Override
  public String getEmptyHint() {
    return TokenAuthenticationServerPlugin.MSG.getMsg("uag.token.empty.hint");
  }

  @Override
  public boolean isAvailable() {
    // The loop returns at the first token login source. If there is none, the result is false.
    List<AuthenticationDescription> allAuthenticationDescriptions = LoginManager.getAllAuthenticationDescriptions();
    for (AuthenticationDescription description : allAuthenticationDescriptions) {
      if (LoginManager.isTokenLoginSource(description.getName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getRequiredPermissionForViewing(boolean isEditingOwnData) {
    return isEditingOwnData ? 0 : 3;
  }

  @Override
  public int getRequiredPermissionForEditing(boolean isEditingOwnData) {
    return isEditingOwnData ? 0 : 3;
  }
}
