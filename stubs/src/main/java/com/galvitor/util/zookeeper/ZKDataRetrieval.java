// Stand-in for the client's ZKDataRetrieval: reads a service's address from ZooKeeper.
package com.galvitor.util.zookeeper;

import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

public class ZKDataRetrieval {

  private final String zkAddress;

  public ZKDataRetrieval(String zkAddress) {
    this.zkAddress = zkAddress;
  }

  /** The "host:port" or "host" in the znode /services/NAME/master, or null when there is none. */
  public Common.ServiceData getServiceMasterData(String serviceName) throws IOException {
    try (ZooKeeper zk = new ZooKeeper(zkAddress, 10000, event -> { })) {
      String s = new String(zk.getData("/services/" + serviceName + "/master", false, null), StandardCharsets.UTF_8);
      int colon = s.lastIndexOf(':');
      return colon < 0 ? new Common.ServiceData(s, 0)
          : new Common.ServiceData(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
    } catch (KeeperException.NoNodeException e) {
      return null;
    } catch (KeeperException | InterruptedException e) {
      throw new IOException(e);
    }
  }
}
