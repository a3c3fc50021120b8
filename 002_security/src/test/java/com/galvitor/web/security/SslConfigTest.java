/*
 * Checks that getSslConfig reads the keystore and truststore settings from conf/ssl-server.xml and
 * conf/ssl-client.xml under the home named by galvitor.home, and that a missing file makes it
 * throw.
 */
package com.galvitor.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsConfigUnderHome() throws Exception {
    File conf = tmp.newFolder("conf");
    System.setProperty("galvitor.home", tmp.getRoot().getPath());
    write(new File(conf, "ssl-server.xml"), "ssl.server.keystore", "/k.p12", "kp");
    File client = new File(conf, "ssl-client.xml");
    write(client, "ssl.client.truststore", "/t.p12", "tp");
    SslConfig c = WebSecurityManager.getSslConfig();
    assertEquals("/k.p12", c.getServerKeystoreLocation());
    assertEquals("kp", c.getServerKeystorePassword());
    assertEquals("/t.p12", c.getClientTruststoreLocation());
    assertEquals("tp", c.getClientTruststorePassword());

    // Each call parses the files again, so removing the client file after a successful read makes
    // the next call fail.
    client.delete();
    assertThrows(SecurityException.class, WebSecurityManager::getSslConfig);
  }

  private static void write(File f, String prefix, String location, String password)
      throws Exception {
    Files.writeString(f.toPath(), "<configuration>" + prop(prefix + ".location", location)
        + prop(prefix + ".password", password) + "</configuration>");
  }

  /**
   * Names and values are inserted unescaped, so they must hold no XML markup characters.
   */
  private static String prop(String name, String value) {
    return "<property><name>" + name + "</name><value>" + value + "</value></property>";
  }
}
