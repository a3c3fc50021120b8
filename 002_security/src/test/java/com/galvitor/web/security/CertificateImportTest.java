/*
 * Checks that importing a server's certificate into a truststore happens once. A keytool-made RSA
 * key pair in a PKCS12 file backs a local HTTPS server. An empty truststore file is saved with the
 * same password, and the manager gets that password through the imp.ssl.truststore.password
 * property in Jetty's Password form.
 */
package com.galvitor.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.jetty.util.security.Password;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateImportTest {

  private static final char[] PW = "imp0rt".toCharArray();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void importsServerCertificateOnce() throws Exception {
    File keys = new File(tmp.getRoot(), "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "imp0rt")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore serverKeys = load(keys);
    KeyManagerFactory kmf =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(serverKeys, PW);
    SSLContext context = SSLContext.getInstance("TLS");
    // Only key managers are needed, since the server presents its certificate and checks no
    // client.
    context.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.start();
    try {
      File trust = new File(tmp.getRoot(), "truststore");
      KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
      empty.load(null, null);
      try (OutputStream out = new FileOutputStream(trust)) {
        empty.store(out, PW);
      }
      System.setProperty("imp.ssl.truststore.password", Password.obfuscate("imp0rt"));
      WebSecurityManager manager = WebSecurityManager.getSecurityManager("imp");
      int port = server.getAddress().getPort();
      String url = "https://127.0.0.1:" + port + "/";

      assertTrue(manager.importUrlCertificate(url, trust.getPath()));
      assertEquals(serverKeys.getCertificate("server"),
          load(trust).getCertificate("127.0.0.1:" + port));
      // A second import from the same server returns false, and so does a plain http URL.
      assertFalse(manager.importUrlCertificate(url, trust.getPath()));
      assertFalse(manager.importUrlCertificate("http://127.0.0.1:" + port + "/",
          trust.getPath()));
    } finally {
      // Stops at once, without waiting for open exchanges.
      server.stop(0);
    }
  }

  private static KeyStore load(File file) throws Exception {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, PW);
    }
    return ks;
  }
}
