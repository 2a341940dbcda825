/*
 * Immutable principal holding a name and roles. Only same-package code can create its Builder,
 * whose constructor is package-private. Roles keep insertion order, and a repeated role is stored
 * once.
 */
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An authenticated user with its roles.
 */
public class RoleBasedPrincipal implements Principal {

  private RoleBasedPrincipal(final String name, final Set<String> roles) {
    this.name = name;
    // Callers get a read-only view of a set that only this principal holds.
    this.roles = Collections.unmodifiableSet(roles);
  }

  @Override
  public String getName() {
    return name;
  }

  public Set<String> roles() {
    return roles;
  }

  public static class Builder {
    Builder(final String name) {
      this.name = name;
    }

    public Builder add(final String role) {
      roles.add(role);
      return this;
    }

    public RoleBasedPrincipal build() {
      // Copying lets the builder go on adding roles without changing principals it has already
      // built.
      return new RoleBasedPrincipal(name, new LinkedHashSet<>(roles));
    }

    private final String name;
    private final Set<String> roles = new LinkedHashSet<>();
  }

  private final String name;
  private final Set<String> roles;
}
