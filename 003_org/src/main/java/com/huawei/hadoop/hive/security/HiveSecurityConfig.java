package com.huawei.hadoop.hive.security;

import org.apache.hadoop.hive.common.classification.InterfaceAudience;

/**
 * Security related config properties.
 */
@InterfaceAudience.Private
public  final class HiveSecurityConfig {
  /**
   * Security Config for set POST buffer size.
   */
  public static final String HADOOP_HTTP_MAX_FORMCONTENT_SIZE_KEY =
      "hadoop.http.max.formcontent.size";
  /**
   * Security Config for set POST buffer size.
   */
  public static final int HADOOP_HTTP_MAX_FORMCONTENT_SIZE_DEFAULT =
      200000;

  /**
   * SSL param constants.
   */
  public static final String SSL_ENABLED_PROTOCOLS =
      "hadoop.ssl.enabled.protocols";
  /**
   * SSL param constants.
   */
  public static final String DEFAULT_SSL_ENABLED_PROTOCOLS =
      "TLSv1,SSLv2Hello,TLSv1.1,TLSv1.2";

  /**
   * The class holds only static constants. The private constructor prevents anyone outside the
   * class from creating instances.
   */
  private HiveSecurityConfig() {
  }
}
