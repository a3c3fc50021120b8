/*
 * Tests the DiffTableUtils helpers on the local file system and an in-process ZooKeeper. It covers
 * output folder setup, moving files by name prefix, and key range files that must start empty and
 * ascend. It also covers splitting segment keys into groups by tablet, reading service addresses
 * and rewriting diff tool arguments.
 */
package com.galvitor.db.mapreduce.impl;

import static com.galvitor.db.mapreduce.impl.DiffTableUtils.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.Jobs;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.jni.NativeTable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class DiffTableUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Configuration conf = new Configuration();

  @Test
  public void createsAndFillsOutputFolders() throws Exception {
    FileSystem fs = FileSystem.getLocal(conf);
    Path out = new Path(tmp.getRoot().getPath(), "out");
    // The first call creates OpsForSrcTable and OpsForDstTable and returns them, while a second
    // call on the same folder returns null. createOutputDirs returns the two paths for an existing
    // folder but null for a missing one.
    Path[] dirs = validateAndCreateDirs(fs, out);
    assertArrayEquals(new Path[] {new Path(out, "OpsForSrcTable"), new Path(out, "OpsForDstTable")}, dirs);
    assertTrue(fs.isDirectory(dirs[0]) && fs.isDirectory(dirs[1]));
    assertNull(validateAndCreateDirs(fs, out));
    assertNull(createOutputDirs(fs, new Path(out, "missing")));
    assertArrayEquals(dirs, createOutputDirs(fs, out));

    // Only plain files named with the prefix p_ are moved into dst: q_1 and the p_dir folder stay,
    // and p_1 leaves the source.
    writeStringToFile(conf, "moved", dirs[0] + "/p_1");
    writeStringToFile(conf, "kept", dirs[0] + "/q_1");
    fs.mkdirs(new Path(dirs[0], "p_dir"));
    Path dst = new Path(out, "dst");
    assertTrue(copyFileWithPrefix(fs, dirs[0], dst, conf, "p_", LoggerFactory.getLogger(getClass())));
    assertEquals(List.of("moved"), Files.readAllLines(java.nio.file.Paths.get(dst.toUri().getPath(), "p_1")));
    assertFalse(fs.exists(new Path(dirs[0], "p_1")));
    assertTrue(fs.exists(new Path(dirs[0], "q_1")) && fs.exists(new Path(dirs[0], "p_dir")));
    // After a call with prefix r_, which matches nothing, the call still returns true and dst no
    // longer exists, even though the earlier call had put p_1 there.
    assertTrue(copyFileWithPrefix(fs, dirs[0], dst, conf, "r_", LoggerFactory.getLogger(getClass())));
    assertFalse(fs.exists(dst));

    assertTrue(checkPathExists(conf, new ClusterTablePath("file:///", out.toUri().getPath())));
    assertFalse(checkPathExists(conf, new ClusterTablePath("file:///", out.toUri().getPath() + "/none")));
  }

  private static List<ByteBufWritableComparable> keys(String... keys) {
    return Arrays.stream(keys).map(k -> new ByteBufWritableComparable(ByteBuffer.wrap(k.getBytes(StandardCharsets.UTF_8))))
        .collect(Collectors.toList());
  }

  @Test
  public void writesReadsAndSplitsKeyRangeFiles() throws Exception {
    String dir = tmp.getRoot().getPath();
    // A key range file holds strictly ascending keys starting with the empty key. Descending or
    // repeated keys make writeKeyRange throw IOException, and a copy reads back the same list.
    writeKeyRange(conf, dir + "/r", keys("", "a", "b"));
    copyKeyRangeFile(conf, dir + "/r", conf, dir + "/copy/r");
    assertEquals(keys("", "a", "b"), readKeyRange(conf, dir + "/copy/r"));
    assertThrows(IOException.class, () -> writeKeyRange(conf, dir + "/x", keys("b", "a")));
    assertThrows(IOException.class, () -> writeKeyRange(conf, dir + "/x", keys("a", "a")));
    // Keys are ordered as unsigned bytes, so non-ASCII keys sort after ASCII ones.
    writeKeyRange(conf, dir + "/u", keys("", "Zoe", "\u00c4ngel", "\u00c9mile"));
    assertEquals(keys("", "Zoe", "\u00c4ngel", "\u00c9mile"), readKeyRange(conf, dir + "/u"));
    writeKeyRange(conf, dir + "/ut", keys("", "\u00c9lan"));
    writeKeyRange(conf, dir + "/us", keys("", "apple", "kiwi", "\u00d8rjan"));
    // The regions start at "" and Élan, and Ørjan sorts after Élan. The split file therefore keeps
    // the first sub key of each region, "" and Ørjan, and the first group holds "", apple and
    // kiwi.
    splitSubRegionKeysbyRegionKeys(dir + "/ut", dir + "/us", dir + "/usplit", dir + "/ugroups");
    assertEquals(keys("", "\u00d8rjan"), readKeyRange(conf, dir + "/usplit"));
    assertEquals(keys("", "apple", "kiwi"), readKeyRange(conf, dir + "/ugroups/" + FIRSTKEYNAME));
    // n keys give n ranges, each running from one key to the next, with an empty stop row for the
    // last.
    assertEquals(List.of("-a", "a-b", "b-"), GenStartEndKeys(keys("", "a", "b")).stream()
        .map(r -> new String(r.getStartRow()) + "-" + new String(r.getStopRow())).collect(Collectors.toList()));

    // An empty table yields zero segments and a file holding only the empty key.
    Jobs.fill("/empty", 0);
    assertEquals(0, writeSegKeyRange(dir + "/e", "/empty"));
    assertEquals(keys(""), readKeyRange(conf, dir + "/e"));

    // With 30 rows and a split threshold of 8, the table has more than two tablets, with one key
    // each in the tablet file. The segment file holds one key more than the segment count.
    System.setProperty(NativeTable.SPLIT_ROWS, "8");
    Jobs.fill("/diff", 30);
    writeTabletKeyRange(dir + "/t", "/diff");
    List<ByteBufWritableComparable> tablets = readKeyRange(conf, dir + "/t");
    assertEquals(MapRDBImpl.getTable("/diff").getTabletInfos().length, tablets.size());
    assertTrue(tablets.size() > 2);
    int segments = writeSegKeyRange(dir + "/s", "/diff");
    List<ByteBufWritableComparable> segKeys = readKeyRange(conf, dir + "/s");
    assertEquals(segments + 1, segKeys.size());
    assertTrue(segments > tablets.size());

    // Group i is named FIRSTKEYNAME for the first region and KEYPREFIX plus the split key's text
    // otherwise. Each group holds only keys within tablet i's range, and the groups taken in order
    // give every segment key exactly once.
    splitSubRegionKeysbyRegionKeys(dir + "/t", dir + "/s", dir + "/split", dir + "/groups");
    List<ByteBufWritableComparable> split = readKeyRange(conf, dir + "/split");
    assertEquals(tablets.size(), split.size());
    List<ByteBufWritableComparable> all = new ArrayList<>();
    for (int i = 0; i < split.size(); i++) {
      for (ByteBufWritableComparable k : readKeyRange(conf, dir + "/groups/" + (i == 0 ? FIRSTKEYNAME : KEYPREFIX + split.get(i)))) {
        assertTrue(k.compareTo(tablets.get(i)) >= 0 && (i + 1 == split.size() || k.compareTo(tablets.get(i + 1)) < 0));
        all.add(k);
      }
    }
    assertEquals(segKeys, all);
  }

  @Test
  public void readsServiceAddressesFromZooKeeper() throws Exception {
    // Port 0 lets the system pick a free port; the nodes under /services/<name>/master carry each
    // service's address as data.
    ZooKeeperServer server = new ZooKeeperServer(tmp.newFolder(), tmp.newFolder(), 2000);
    ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
    try {
      String connect = "127.0.0.1:" + factory.getLocalPort();
      try (ZooKeeper zk = new ZooKeeper(connect, 10000, e -> { })) {
        String[][] nodes = {{"/services", ""}, {"/services/historyserver", ""}, {"/services/historyserver/master", "hs:19888"},
            {"/services/resourcemanager", ""}, {"/services/resourcemanager/master", "rm"}};
        for (String[] n : nodes) {
          zk.create(n[0], n[1].getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
      }
      conf.set(MapRFileSystem.ZK_CONNECT, connect);
      // Addresses are read through the quorum named by ZK_CONNECT; an unknown service, or a
      // configuration without ZK_CONNECT, gives null.
      assertEquals("hs:19888", getServiceAddress(conf, "file:///", DiffTableUtils.ServiceName.HISTORYSERVERNAME));
      assertEquals("rm", getServiceAddress(conf, "file:///", DiffTableUtils.ServiceName.RESOURCEMANAGERNAME));
      assertNull(getServiceAddress(conf, "file:///", "nameless"));
      assertNull(getServiceAddress(new Configuration(), "file:///", DiffTableUtils.ServiceName.HISTORYSERVERNAME));
    } finally {
      // Stopped in finally, so a failed assertion does not leave the server running.
      factory.shutdown();
      server.shutdown();
    }
  }

  @Test
  public void buildsTheDiffToolArguments() {
    // The OutDir value is replaced and three pairs are appended. A null split key range with a
    // non-null included range throws IllegalArgumentException, while both null with empty
    // arguments give an empty array.
    String[] args = {"-src", "/a", "-OutDir", "old"};
    assertArrayEquals(new String[] {"-src", "/a", "-OutDir", "new", "-split_keyrange", "s", "-keyrange_included", "i",
        "-mapreduce", "true"}, diffTablesWithCrcArgToDiffTablesArg("new", "s", "i", args));
    assertThrows(IllegalArgumentException.class, () -> diffTablesWithCrcArgToDiffTablesArg("new", null, "i", args));
    assertEquals(0, diffTablesWithCrcArgToDiffTablesArg("new", null, null, new String[0]).length);
  }
}
