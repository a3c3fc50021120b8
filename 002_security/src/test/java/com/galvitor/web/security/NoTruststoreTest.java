/*
 * Checks that a truststore path naming no file leaves the factory's truststore path unset, and
 * that with no exclude-protocols property SSLv3 and TLSv1 are excluded anyway.
 */
package com.galvitor.web.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoTruststoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void unreadableTruststoreLeavesPathUnsetAndDefaultsExcludeOldProtocols() {
    // The temporary folder is empty, so this path names no file.
    System.setProperty("web.ssl.truststore", new File(tmp.getRoot(), "none").getPath());
    SslContextFactory f = WebSecurityManager.getSecurityManager("web").getSslContextFactory();
    assertNull(f.getTrustStorePath());
    assertArrayEquals(new String[] {"SSLv3", "TLSv1"}, f.getExcludeProtocols());
  }
}
