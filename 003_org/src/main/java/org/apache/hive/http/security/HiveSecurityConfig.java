/*
 * Holds configuration key names and a default protocol list as static string constants; the
 * private constructor stops instances being created.
 */
package org.apache.hive.http.security;

import org.apache.hadoop.hive.common.classification.InterfaceAudience;

@InterfaceAudience.Private
public final class HiveSecurityConfig {

  private HiveSecurityConfig() {
  }

  public static final String SSL_ENABLED_PROTOCOLS = "hadoop.ssl.enabled.protocols";
  /**
   * Comma-separated list of two protocol names.
   */
  public static final String DEFAULT_SSL_ENABLED_PROTOCOLS = "TLSv1.2,TLSv1.3";
  public static final String INCLUDE_CIPHER_SUITES = "https.include.cipher.suites";

}
