/*
 * Reads the SSL settings from the Hadoop-style property files ssl-server.xml and ssl-client.xml in
 * the conf directory under the home from WebSecurityConfig. The constructor parses both files into
 * one name-to-value map, then copies the four keystore and truststore entries into the SslConfig
 * fields. Any failure to parse a file surfaces as SecurityException.
 */
package com.galvitor.web.security;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the SSL settings from conf/ssl-server.xml and conf/ssl-client.xml
 * (Hadoop configuration XML) under the home directory.
 */
public class XmlSslConfig extends SslConfig {

  private final Map<String, String> props = new HashMap<>();

  public XmlSslConfig(SslConfigScope scope) throws SecurityException {
    // Server file first, client second: a name found in both keeps the client's value, and a name
    // found in neither leaves its field null.
    read("ssl-server.xml");
    read("ssl-client.xml");
    serverKeystoreLocation = props.get("ssl.server.keystore.location");
    serverKeystorePassword = props.get("ssl.server.keystore.password");
    clientTruststoreLocation = props.get("ssl.client.truststore.location");
    clientTruststorePassword = props.get("ssl.client.truststore.password");
  }

  private void read(String name) {
    File file = new File(WebSecurityConfig.CONFIG.getMaprHome(), "conf/" + name);
    try {
      NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(file).getElementsByTagName("property");
      for (int i = 0; i < list.getLength(); i++) {
        Element p = (Element) list.item(i);
        props.put(text(p, "name"), text(p, "value"));
      }
    } catch (Exception e) {
      throw new SecurityException("Cannot read " + file, e);
    }
  }

  private static String text(Element e, String tag) {
    return e.getElementsByTagName(tag).item(0).getTextContent().trim();
  }
}
