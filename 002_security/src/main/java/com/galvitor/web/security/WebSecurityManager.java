/*
 * Builds one shared Jetty SslContextFactory from per-process system properties and imports an
 * https server's certificate into a truststore. getSecurityManager creates the singleton and runs
 * init. init picks the keystore and truststore paths, keeps the password in a static field, and
 * sets cipher, protocol and renegotiation limits. importUrlCertificate reads that static password,
 * so init must run first. It handshakes through a wrapper that records the server chain, and it
 * writes the leaf certificate into the truststore file only when the handshake fails.
 */
package com.galvitor.web.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Provides methods to enable other services and web applications to use
 * SSL and to manage SSL certificates.
 */
public final class WebSecurityManager {

  /**
   * Guarded by the synchronized getSecurityManager; it is null until the first call.
   */
  private static WebSecurityManager securityManager;

  private final SslContextFactory sslContextFactory = new SslContextFactory();

  /**
   * Static so that importUrlCertificate can reuse the password set by init; it is null until init
   * runs.
   */
  private static String storePassword;

  /**
   * Connects to the given https URL and adds the server certificate to the
   * truststore if it is not already trusted.
   */
  @SneakyThrows
  public boolean importUrlCertificate(String importUrl, String truststore) {

    URL url = new URL(importUrl);
    String host = url.getHost();

    if (!url.getProtocol().equals("https")) {
      System.out.println("URL is not an https url");
      return false;
    }

    int port = url.getPort();
    if (port < 0) {
      // No port was specified in the URL. Assume 443
      port = 443;
    }

    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    // Decode the obfuscated password
    char[] passphrase = Password.deobfuscate(storePassword).toCharArray();
    // The same passphrase later protects the rewritten store, so the file keeps its password.
    try (InputStream in = new FileInputStream(truststore);) {
      ks.load(in, passphrase);
    }

    SSLContext context = SSLContext.getInstance("TLS");
    TrustManagerFactory tmf = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    X509TrustManager defaultTrustManager = null;
    // The first X509TrustManager built on the loaded truststore makes the real trust decision.
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        defaultTrustManager = (X509TrustManager) tm;
        break;
      }
    }

    if (defaultTrustManager == null) {
      System.out.println("Could not obtain a X509TrustManager");
      return false;
    }
    SavingTrustManager savingTrustManager = new SavingTrustManager(
        defaultTrustManager);
    // Null key managers and a null random source leave those to SSLContext defaults, so only the
    // recording wrapper judges the server.
    context.init(null, new TrustManager[] { savingTrustManager }, null);
    SSLSocketFactory factory = context.getSocketFactory();

    System.out.println("Opening connection to " + host + ":" + port + "...");
    try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port);) {
      // A ten-second read timeout stops a silent server from blocking the handshake indefinitely.
      socket.setSoTimeout(10000);
      System.out.println("Starting SSL handshake...");
      // A completed handshake means the truststore already trusts the chain, so nothing is written
      // and the method returns false.
      socket.startHandshake();
      socket.close();
      System.out.println();
      System.out.println("No errors, certificate is already trusted");
      return false;
    } catch (SSLException ex) {
      System.out
          .println("Certificate is not currently trusted. Attempting to add...");
    }

    X509Certificate[] chain = savingTrustManager.getChain();
    // The chain stays null if the handshake failed before checkServerTrusted was ever called.
    if (chain == null) {
      System.out.println("Could not obtain server certificate chain");
      return false;
    }

    // Only the leaf certificate at index 0 is stored; any intermediates are dropped.
    X509Certificate cert = chain[0];
    // The alias has the form "example.org:8443", and an existing entry under the same alias is
    // replaced.
    String alias = host + ":" + port;
    ks.setCertificateEntry(alias, cert);

    // The truststore file is overwritten in place with all entries, including the new one.
    try (OutputStream out = new FileOutputStream(truststore);) {
      ks.store(out, passphrase);
    }
    System.out.println("Added certificate to truststore using alias: " + alias);
    return true;

  }

  /**
   * Wraps the real trust manager to capture the presented server chain, even when the wrapped
   * check then rejects it.
   */
  private static class SavingTrustManager implements X509TrustManager {

    private final X509TrustManager tm;

    public X509Certificate[] getChain() {
      return chain;
    }

    private X509Certificate[] chain;

    public X509TrustManager getTm() {
      return tm;
    }

    public SavingTrustManager(X509TrustManager tm) {
      this.tm = tm;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return tm.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // This wrapper serves only the client side of a connection, so client checks are
      // unsupported.
      throw new UnsupportedOperationException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // The chain is recorded before delegating, so it survives the CertificateException thrown
      // for an untrusted server.
      this.chain = chain;
      tm.checkServerTrusted(chain, authType);
    }
  }

  /**
   * Configures the SSL context factory from the system properties of the
   * given process.
   * 
   * @param processName
   *          The name of the process
   */
  @SneakyThrows
  private void init(final String processName)  {

    WebSecurityConfig.CONFIG.setProcessName(processName);

    // Each path falls back to a file under the WebSecurityConfig home directory when its property
    // is absent.
    String keystore = System.getProperty(processName + ".ssl.keystore",
        WebSecurityConfig.CONFIG.getMaprHome() + "/conf/ssl_keystore");

    String truststore = System.getProperty(
        processName + ".ssl.truststore",
        WebSecurityConfig.CONFIG.getMaprHome() + "/conf/ssl_truststore");

    File keyStoreFile = new File(keystore);

    if (!keyStoreFile.canRead()) {
    }

    // This one value is used as the keystore, key manager and truststore password.
    storePassword = System.getProperty(processName + ".ssl.truststore.password",
        "OBF:1ku11i9a1l1a1y7z1kxs1i6o1kqt");

    
    sslContextFactory.setKeyStorePath(keyStoreFile.getAbsolutePath());
    sslContextFactory.setKeyStorePassword(storePassword);

    sslContextFactory.setKeyManagerPassword(storePassword);

    File trustStoreFile = new File(truststore);

    // When the file is unreadable, no truststore path or password is set on the factory.
    if (trustStoreFile.canRead()) {
      sslContextFactory.setTrustStorePath(trustStoreFile.getAbsolutePath());
      sslContextFactory.setTrustStorePassword(storePassword);
      
    }

    // The value is split on commas, so "A.*,B.*" yields two patterns; surrounding spaces stay part
    // of each entry.
    sslContextFactory.setExcludeCipherSuites(System
        .getProperty(processName + ".ssl.exclude-ciphers", "TLS_DHE.*,TLS_EDH.*")
        .split(","));

    sslContextFactory.setExcludeProtocols(System
        .getProperty(processName + ".ssl.exclude-protocols", "SSLv3,TLSv1")
        .split(","));

    sslContextFactory.setRenegotiationAllowed(false);
  }

  public static synchronized WebSecurityManager getSecurityManager(
      String processName) {

    // processName matters only on the first call; later calls return the instance configured for
    // the first name, whatever name they pass.
    if (securityManager == null) {
      securityManager = new WebSecurityManager();
      securityManager.init(processName);
    }
    return securityManager;
  }

  public static SslConfig getSslConfig() throws SecurityException {

    return getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
  }

  public static SslConfig getSslConfig(SslConfig.SslConfigScope scope)
      throws SecurityException {
    // Each call builds a new XmlSslConfig, with no caching.
    return new XmlSslConfig(scope);
  }

  public SslContextFactory getSslContextFactory() {
    return sslContextFactory;
  }

}
