package org.apache.hive.http.security;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.classification.InterfaceAudience;

@InterfaceAudience.Private
public class HiveCipherSuiteConstants {

  /* hadoop.exclude.ciphers.ext */
  public static final String HADOOP_EXCLUDE_CIPHERS_EXT =
          "hadoop.exclude.ciphers.ext";

  // Weak RC4 and 3DES cipher suites; getMsMutableArray returns them with the configured exclusions.
  private final ArrayList<String> msMutableArray = new ArrayList<String>(Arrays.asList(
          "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
          "SSL_RSA_WITH_RC4_128_SHA",
          "SSL_RSA_WITH_RC4_128_MD5",
          "SSL_DH_anon_WITH_RC4_128_MD5",
          "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
          "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
          "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
          "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
          "TLS_ECDH_RSA_WITH_RC4_128_SHA",
          "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
          "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
          "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
          "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
          "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
          "TLS_KRB5_WITH_3DES_EDE_CBC_MD5"
  ));

  /**
   * Returns the built-in suites plus any comma-separated names from hadoop.exclude.ciphers.ext.
   * The additions go into a copy, so the instance list keeps the built-in suites alone.
   */
  public String[] getMsMutableArray(Configuration conf) {
    ArrayList<String> ciphers = new ArrayList<String>(msMutableArray);
    if (null != conf) {
      String excludeCiphers = conf.get(HADOOP_EXCLUDE_CIPHERS_EXT);
      if (null != excludeCiphers) {
        // Pieces are added with surrounding spaces trimmed; empty entries from ",," or a trailing
        // comma become empty strings.
        String[] excludes = excludeCiphers.split(",");
        for (String s : excludes) {
          ciphers.add(s.trim());
        }
      }
    }
    // The array is sized to the current list, so toArray fills it in place.
    String[] vulnerableCiphers = new String[ciphers.size()];
    ciphers.toArray(vulnerableCiphers);
    return vulnerableCiphers;
  }
}
