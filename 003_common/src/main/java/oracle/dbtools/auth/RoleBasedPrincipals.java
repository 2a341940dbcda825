/*
 * Injectable service that hands out principal builders. It is the way outside code gets one, since
 * the Builder constructor is package-private.
 */
package oracle.dbtools.auth;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds the principals of authenticated users.
 */
@Provides
public class RoleBasedPrincipals {

  @Inject
  public RoleBasedPrincipals() {
  }

  public RoleBasedPrincipal.Builder builder(final String name) {
    return new RoleBasedPrincipal.Builder(name);
  }
}
