/*
 * Builds the list of cipher suite names to exclude. It starts from a fixed set of RC4 and 3DES
 * suites and appends any comma-separated names read from the configuration key. Each call works on
 * a fresh copy of the fixed set.
 */
package com.huawei.hadoop.hive.security;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.classification.InterfaceAudience;

@InterfaceAudience.Private
public class HiveCipherSuiteConstants {



  public final static String HADOOP_EXCLUDE_CIPHERS_EXT =
      "hadoop.exclude.ciphers.ext";


  /**
   * The base exclusion list. It is only read, so every call starts from the same twenty names.
   */
  private final ArrayList<String> msMutableArray = new ArrayList<String>(Arrays.asList(new String[]{"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
      "SSL_RSA_WITH_RC4_128_SHA","SSL_RSA_WITH_RC4_128_MD5","SSL_DH_anon_WITH_RC4_128_MD5",
      "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5","TLS_ECDHE_RSA_WITH_RC4_128_SHA","TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
      "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA","TLS_ECDH_RSA_WITH_RC4_128_SHA","TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
      "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA","SSL_RSA_WITH_3DES_EDE_CBC_SHA","TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
      "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA","SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA","SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
      "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA","SSL_DH_anon_WITH_3DES_EDE_CBC_SHA","TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
      "TLS_KRB5_WITH_3DES_EDE_CBC_MD5"}));

  /**
   * get ciphers for excluding
   * @param conf configuration that may list extra ciphers to exclude
   * @return ciphers list
   */
  public  String[] getMsMutableArray(Configuration conf){
    // Copying keeps the configured names from piling up in the base list across calls.
    ArrayList<String> ciphersList = new ArrayList<String>(msMutableArray);
    if(null != conf) {
      String excludeCiphers = conf.get(HADOOP_EXCLUDE_CIPHERS_EXT);
      if (null != excludeCiphers) {
        // For example, " A, B" gives "A" and "B" after trimming. "A,,B" also adds an empty entry,
        // and duplicates are kept.
        String[] ciphers = excludeCiphers.split(",");
        for(String cipher : ciphers){
          ciphersList.add(cipher.trim());
        }
      }
    }

    String[] ciphersArray = new String[ciphersList.size()];
    ciphersList.toArray(ciphersArray);
    return ciphersArray;
  }



}
