// Stand-in for the client's Common protocol messages: only ServiceData.
package com.galvitor.fs.proto;

public class Common {

  /** Where a service runs; port 0 when it has none. */
  public static class ServiceData {
    private final String host;
    private final int port;

    public ServiceData(String host, int port) {
      this.host = host;
      this.port = port;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }
  }
}
