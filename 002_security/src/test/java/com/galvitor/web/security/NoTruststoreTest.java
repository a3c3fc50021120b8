package com.galvitor.web.security;

import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoTruststoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void unreadableTruststoreLeavesPathUnset() {
    System.setProperty("web.ssl.truststore", new File(tmp.getRoot(), "none").getPath());
    assertNull(WebSecurityManager.getSecurityManager("web").getSslContextFactory()
        .getTrustStorePath());
  }
}
