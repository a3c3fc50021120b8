// Stand-in for the client's cluster file system: here it only gives the cluster's ZooKeeper connect string.
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public class MapRFileSystem {

  /** Configuration key holding the cluster's ZooKeeper connect string. */
  public static final String ZK_CONNECT = "galvitor.zookeeper.connect";

  private Configuration conf;

  public void initialize(URI uri, Configuration conf) {
    this.conf = conf;
  }

  public String getZkConnectString() throws IOException {
    String zk = conf.get(ZK_CONNECT);
    if (zk == null) {
      throw new IOException(ZK_CONNECT + " is not set");
    }
    return zk;
  }

  public void close() {
  }
}
