package com.galvitor.web.security;

/**
 * Settings of the installation shared by the security classes.
 */
public final class WebSecurityConfig {

  /**
   * The single instance, since the constructor is private.
   */
  public static final WebSecurityConfig CONFIG = new WebSecurityConfig();

  private String processName;

  private WebSecurityConfig() {
  }

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  /**
   * The home directory: system property galvitor.home, else environment
   * variable GALVITOR_HOME, else /opt/galvitor.
   */
  public String getMaprHome() {
    // The property wins even when the environment variable is set; the environment value is only
    // its default, and both absent gives null.
    String home = System.getProperty("galvitor.home", System.getenv("GALVITOR_HOME"));
    return home != null ? home : "/opt/galvitor";
  }
}
