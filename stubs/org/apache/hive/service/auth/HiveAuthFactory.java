// Stand-in for the host engine's HiveAuthFactory: the server's authentication types.
package org.apache.hive.service.auth;

public class HiveAuthFactory {
  public enum AuthTypes {
    /**
     * Lacks Hive's PAM type.
     */
    NOSASL("NOSASL"), NONE("NONE"), LDAP("LDAP"), KERBEROS("KERBEROS"), CUSTOM("CUSTOM");

    private final String authName;

    AuthTypes(String authName) {
      this.authName = authName;
    }

    public String getAuthName() {
      return authName;
    }
  }
}
