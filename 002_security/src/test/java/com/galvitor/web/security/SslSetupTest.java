/*
 * Checks that the manager builds its Jetty SslContextFactory from system properties prefixed with
 * the process name: keystore and truststore paths, truststore password, and comma-separated cipher
 * and protocol exclusions. Both stores are empty files saved with the password s3cret, which is
 * enough for the factory to start.
 */
package com.galvitor.web.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslSetupTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void configuresFactoryFromProcessProperties() throws Exception {
    File keys = emptyStore("keys.p12");
    File trust = emptyStore("trust.p12");
    System.setProperty("web.ssl.keystore", keys.getPath());
    System.setProperty("web.ssl.truststore", trust.getPath());
    System.setProperty("web.ssl.truststore.password", "s3cret");
    // The comma-separated value is split into one pattern per array element.
    System.setProperty("web.ssl.exclude-ciphers", "TLS_RSA.*,.*_NULL_.*");
    System.setProperty("web.ssl.exclude-protocols", "SSLv3,TLSv1");
    WebSecurityManager manager = WebSecurityManager.getSecurityManager("web");
    SslContextFactory f = manager.getSslContextFactory();
    // Plain file paths come back as file URIs.
    assertEquals(keys.toPath().toUri().toString(), f.getKeyStorePath());
    assertEquals(trust.toPath().toUri().toString(), f.getTrustStorePath());
    assertArrayEquals(new String[] {"TLS_RSA.*", ".*_NULL_.*"}, f.getExcludeCipherSuites());
    assertArrayEquals(new String[] {"SSLv3", "TLSv1"}, f.getExcludeProtocols());
    // Starting loads both stores with the configured password.
    f.start();
    assertNotNull(f.getSslContext());
    f.stop();

    // The first manager is kept: asking for another process name returns the same instance, with
    // its factory settings unchanged.
    assertSame(manager, WebSecurityManager.getSecurityManager("other"));
    assertArrayEquals(new String[] {"SSLv3", "TLSv1"}, f.getExcludeProtocols());
  }

  /**
   * Writes a keystore of the default type with no entries, protected by s3cret.
   */
  private File emptyStore(String name) throws Exception {
    File file = tmp.newFile(name);
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    try (OutputStream out = new FileOutputStream(file)) {
      ks.store(out, "s3cret".toCharArray());
    }
    return file;
  }
}
