package com.galvitor.web.security;

import java.util.Arrays;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Example: configures SSL for the process named by the first argument and
 * prints the settings; given a URL too, imports that server's certificate.
 */
public final class SslSetupExample {

  /**
   * args[0] is the process name, which prefixes system properties such as <name>.ssl.truststore;
   * without it this throws ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) {
    WebSecurityManager manager = WebSecurityManager.getSecurityManager(args[0]);
    SslContextFactory factory = manager.getSslContextFactory();
    System.out.println("keystore: " + factory.getKeyStorePath());
    System.out.println("truststore: " + factory.getTrustStorePath());
    System.out.println("excluded ciphers: "
        + Arrays.toString(factory.getExcludeCipherSuites()));
    System.out.println("excluded protocols: "
        + Arrays.toString(factory.getExcludeProtocols()));
    if (args.length > 1) {
      // The system property for this process wins, else conf/ssl_truststore under the home
      // directory.
      String truststore = System.getProperty(args[0] + ".ssl.truststore",
          WebSecurityConfig.CONFIG.getMaprHome() + "/conf/ssl_truststore");
      // Prints false when the certificate is already stored or the URL is not https, as
      // CertificateImportTest expects.
      System.out.println("imported: " + manager.importUrlCertificate(args[1], truststore));
    }
  }
}
