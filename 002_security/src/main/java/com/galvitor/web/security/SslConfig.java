package com.galvitor.web.security;

/**
 * SSL settings of the installation: server keystore and client truststore.
 */
public abstract class SslConfig {

  /** Which settings to load. */
  public enum SslConfigScope {
    /**
     * The only scope; XmlSslConfig reads both files whatever scope it is given.
     */
    SCOPE_ALL
  }

  /**
   * XmlSslConfig fills these from its XML; a name missing there leaves the field null.
   */
  protected String serverKeystoreLocation;
  protected String serverKeystorePassword;
  protected String clientTruststoreLocation;
  protected String clientTruststorePassword;

  public String getServerKeystoreLocation() {
    return serverKeystoreLocation;
  }

  public String getServerKeystorePassword() {
    return serverKeystorePassword;
  }

  public String getClientTruststoreLocation() {
    return clientTruststoreLocation;
  }

  public String getClientTruststorePassword() {
    return clientTruststorePassword;
  }
}
