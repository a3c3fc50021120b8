/*
 * Static helpers for a job that compares two tables: they prepare output directories, move
 * selected files, find a service's host and port through ZooKeeper, and store ordered start-key
 * lists as Hadoop SequenceFiles of ByteBufWritableComparable keys with NullWritable values. Tablet
 * start keys and segment keys are each captured into such a file. splitSubRegionKeysbyRegionKeys
 * then reads a segment-key file, groups the segment keys by tablet, and writes one key file per
 * group plus a file holding each group's first key. Every key file read or written by readKeyRange
 * and writeKeyRange must be strictly increasing. The tablet-key and segment-key files that the
 * split consumes both start with the empty key. The remaining helpers turn start keys into
 * start/end ranges, log key lists, and rebuild a command-line argument array.
 */
package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Common;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.util.zookeeper.ZKDataRetrieval;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared utility methods for diffing tables.
 */
public class DiffTableUtils
{
  /**
   * Holds only string constants for service names. As a non-static inner class, it can hold static
   * fields only because they are compile-time constants.
   */
  public class ServiceName
  {
    public static final String HISTORYSERVERNAME = "historyserver";
    public static final String RESOURCEMANAGERNAME = "resourcemanager";
  }

  private static final Logger LOG = LoggerFactory.getLogger(DiffTableUtils.class);

  /**
   * splitSubRegionKeysbyRegionKeys names each per-tablet segment-key file with this prefix
   * followed by the string form of the group's first key.
   */
  public static final String KEYPREFIX = "k_";
  /**
   * Used instead of KEYPREFIX-based naming for the group whose first key is the empty key.
   */
  public static final String FIRSTKEYNAME = "neginf";
  public static final String LASTKEYNAME = "inf";
  public static final String SucceedFileName = "_SUCCESS";
  public static final String outDirConf = "outdirconf";

  /**
   * Requires that outDir does not exist yet. It creates outDir and the two subdirectories, and
   * returns them as {source, destination}. It returns null if outDir already exists or if any
   * mkdirs reports false; directories made before that point stay in place. Each IOException is
   * reported on stderr and rethrown.
   */
  public static Path[] validateAndCreateDirs(FileSystem fs, Path outDir) throws IOException
  {
    try {
      if (fs.exists(outDir)) {
        System.err.println("Output dir " + outDir + " already exists");
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to check the status of dir " + outDir);
      throw e;
    }

    try {
      if (!fs.mkdirs(outDir)) {
        System.err.println("Failed to create dir " + outDir);
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to create dir " + outDir);
      throw e;
    }

    // out dirs for the two tables
    Path[] srcDestPaths = new Path[2];
    Path opsForTable1Dir = new Path(outDir, "OpsForSrcTable");
    try {
      if (!fs.mkdirs(opsForTable1Dir)) {
        System.err.println("Failed to create dir " + opsForTable1Dir);
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to create dir " + opsForTable1Dir);
      throw e;
    }
    srcDestPaths[0] = opsForTable1Dir;

    Path opsForTable2Dir = new Path(outDir, "OpsForDstTable");
    try {
      if (!fs.mkdirs(opsForTable2Dir)) {
        System.err.println("Failed to create dir " + opsForTable2Dir);
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to create dir " + opsForTable2Dir);
      throw e;
    }
    srcDestPaths[1] = opsForTable2Dir;

    return srcDestPaths;
  }

  /**
   * create output dirs for the two tables
   * The output dir must already exist.
   */
  public static Path[] createOutputDirs(FileSystem fs, Path outDir) throws IOException
  {
    // Unlike validateAndCreateDirs, this requires outDir to exist already. Hadoop's mkdirs returns
    // true for a directory that is already there, so existing OpsForSrcTable and OpsForDstTable
    // subdirectories are reused rather than treated as a failure.
    try {
      if (!fs.exists(outDir)) {
        System.err.println("Output dir " + outDir + " does not exists");
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to check the status of dir " + outDir);
      throw e;
    }

    // create 2 out dirs for the two tables
    Path[] srcDestPaths = new Path[2];
    Path opsForTable1Dir = new Path(outDir, "OpsForSrcTable");
    try {
      if (!fs.mkdirs(opsForTable1Dir)) {
        System.err.println("Failed to create dir " + opsForTable1Dir);
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to create dir " + opsForTable1Dir);
      throw e;
    }
    srcDestPaths[0] = opsForTable1Dir;

    Path opsForTable2Dir = new Path(outDir, "OpsForDstTable");
    try {
      if (!fs.mkdirs(opsForTable2Dir)) {
        System.err.println("Failed to create dir " + opsForTable2Dir);
        return null;
      }
    } catch(IOException e) {
      System.err.println("Failed to create dir " + opsForTable2Dir);
      throw e;
    }
    srcDestPaths[1] = opsForTable2Dir;

    return srcDestPaths;
  }

  /**
   * Moves files by rename; nothing is copied. Regular files in srcDir whose names start with
   * prefix go into a freshly recreated dstDir. Any failed check or filesystem call returns false.
   * The Logger parameter shadows the class logger, so messages go to the caller's logger.
   */
  public static boolean copyFileWithPrefix(FileSystem fs, Path srcDir, Path dstDir, Configuration conf, String prefix, Logger LOG) throws IOException
  {
    if (!fs.exists(srcDir)) {
      LOG.error("Source " + srcDir + " doesn't exist.");
      return false;
    }
    if (!fs.getFileStatus(srcDir).isDirectory()) {
      LOG.error("Source " + srcDir + " is not a directory.");
      return false;
    }

    // An existing dstDir is deleted recursively first, so anything left there by an earlier run is
    // lost even if no file is moved this time.
    if (fs.exists(dstDir)) {
      LOG.warn("Files in destination directory " + dstDir + " will be overwritten.");
      if (!fs.delete(dstDir, true)) {
        LOG.error("Fail to replace " + dstDir);
        return false;
      }
    }
    if (!fs.mkdirs(dstDir)) {
      LOG.error("Fail to create " + dstDir);
      return false;
    }
 
    boolean moved = false;
    Path srcPath;
    Path dstPath;
    FileStatus contents[] = fs.listStatus(srcDir);
    System.out.println("util1  " + srcDir.toString() + " contents " + contents.length + " " + prefix);
    // FileStatus orders by path, so files are moved in name order.
    Arrays.sort(contents);
    for (int i = 0; i < contents.length; i++) {
      srcPath = contents[i].getPath();
      System.out.println ("util 2 " + srcPath.toString()  + " " + srcPath.getName() + " prefix " + prefix );
      // Subdirectories are skipped. An empty prefix matches every regular file.
      if (contents[i].isFile() &&
          srcPath.getName().startsWith(prefix)){
        dstPath = new Path(dstDir+"/"+srcPath.getName());
        System.out.println ("src and dst " + srcPath.toString() + " " + dstPath.toString() );
        // A failed rename returns at once, and the files already moved stay in dstDir.
        if (!fs.rename(srcPath, dstPath)) {
          LOG.error("Fail to move " + srcPath.toString() + " to " + dstPath.toString());
          return false;
        }
        moved = true;
        LOG.debug("Moved " + srcPath.toString() + " to " + dstPath.toString());
      }
    }

    // When nothing matched, dstDir is removed so no empty directory is left, and the call still
    // counts as a success.
    if (!moved) {
      if (!fs.delete(dstDir, true)) {
        LOG.error("Fail to cleanup empty " + dstDir);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null when hadoop.tmp.dir is not set in conf.
   */
  public static String getTmpDirName(Configuration conf )
  {
    return conf.get("hadoop.tmp.dir");
  }

  /**
   * Removes every '/' and ':' so the table path becomes a single file name. For example,
   * "/apps/t1" becomes "appst1" and then "appst1.regionkeys".
   */
  public static String getTabletKeyFileName(String tblName)
  {
    return tblName.replace("/", "").replace(":", "") + ".regionkeys";
  }

  /**
   * Same stripping as getTabletKeyFileName, with the re-split key suffix.
   */
  public static String getReSplitedTabletKeyFileName(String tblName)
  {
    return tblName.replace("/", "").replace(":", "") + ".resplitedregionkeys";
  }

  /**
   * Same stripping, for the file of segment start keys.
   */
  public static String getSegKeyFileName(String tblName)
  {
    return tblName.replace("/", "").replace(":", "") + ".segmentkeys";
  }
  /**
   * Same stripping; the result names a directory rather than a file.
   */
  public static String getSegKeyDirName(String tblName)
  {
    return tblName.replace("/", "").replace(":", "") + ".startkeys";
  }

  /**
   * Looks up the address of the service from Zookeeper in a given cluster
   */
  public static String getServiceAddress(Configuration conf, String clusterUri, String serviceName) throws IOException, URISyntaxException
  {
      // Works in two steps. First it opens the cluster's MapRFileSystem to learn the ZooKeeper
      // connect string. Then it asks ZooKeeper for the service master's host and port. An
      // IOException in the first step is logged and turns into a null return, as does a missing
      // address or missing service data.
      String zkAddress = null;
      MapRFileSystem mfs = null;
      // get the zookeeper information from the cluster
      try {
          mfs = new MapRFileSystem();
          mfs.initialize(new URI(clusterUri), conf);
          zkAddress = mfs.getZkConnectString();
          LOG.info("zkAddress(" + zkAddress + ")");
      } catch(IOException e) {
          LOG.error(
              "Zookeeper address not found from MapRFilesystem from cluster " +
              clusterUri + ", " + e);
          zkAddress =  null;
      } finally {
          // The filesystem handle is needed only to read the connect string, so it is closed
          // before ZooKeeper is contacted.
          mfs.close();
      }
      if (zkAddress == null) {
          LOG.error(
              "Zookeeper address is null from MapRFilesystem from cluster " +
              clusterUri);
          return null;
      }
      // connect to zookeeper and get information about the service
      ZKDataRetrieval zkConnection = new ZKDataRetrieval(zkAddress);
      Common.ServiceData hostInfo = zkConnection.getServiceMasterData(serviceName);
      if (hostInfo == null) {
          LOG.error(
              "Unable to determine service " + serviceName +
              " address from Zookeeper at " + zkAddress + " from cluster " +
              clusterUri);
          return null;
      }
      String hostName = hostInfo.getHost();
      int    servicePort = hostInfo.getPort();

      LOG.info(
          serviceName + " address: host name(" + hostName + "), port(" +
          servicePort + ")");
      // A non-positive port means none was published. Port 8088 on host h gives "h:8088", while
      // port 0 gives just "h".
      if (servicePort > 0)
          return hostName + ":" + servicePort;
      else
          return hostName;
  }

  public static boolean checkPathExists(Configuration conf, ClusterTablePath cPath) throws IOException
  {
    // The filesystem is chosen from the path's own scheme and authority through conf, so a path on
    // another cluster is checked there.
    Path path = cPath.getFullPath();

    FileSystem fs = path.getFileSystem(conf);
    if (fs.exists(path)) {
      return true;
    }
    return false;
  }

  /**
   * Get the start keys of a MapR-DB table.
   * 
   * @param table
   * @return List of tablet start keys
   * @throws IOException
   */
  static List<ByteBufWritableComparable> getRegionStartKeys(Table table) throws IOException
  {
    // Returns one key per tablet, in the order getTabletInfos gives; the list is not sorted here.
    // Each tablet info is cast to TabletInfoImpl, and ByteBuffer.wrap shares the returned
    // start-row array rather than copying it.
    TabletInfo[] tabletInfos = table.getTabletInfos();

    ArrayList<ByteBufWritableComparable> ret =
        new ArrayList<ByteBufWritableComparable>(tabletInfos.length);

    for (TabletInfo tInfo : tabletInfos) {
      byte[] sKey = ((TabletInfoImpl)tInfo).getStartRow();
      ret.add(new ByteBufWritableComparable(ByteBuffer.wrap(sKey)));
    }
    return ret;
  }

  public static void printKeyRange (List<ByteBufWritableComparable> startKeys )
  {
    System.out.println("printKeyRange:");
    // A null or empty list is reported on stderr rather than thrown.
    if (startKeys == null || startKeys.isEmpty()) {
      System.err.println("Input key list is empty\n");
      return;
    }

    int i = 0;
    for (ByteBufWritableComparable key : startKeys) {
      System.out.println("StartKey of Range " + i + " : (" + key +")");
      ++i;
    }
  }

  public static void printKeyRanges (List<ConditionNode.RowkeyRange> keys )
  {
    // Logs at info level. Bytes.toStringBinary escapes non-printable bytes so binary keys stay
    // readable. keys must not be null.
    LOG.info("StartEndKeys");
    int i = 0;
    for (ConditionNode.RowkeyRange rkey : keys) {
      LOG.info("Range " + i + " : " +
          Bytes.toStringBinary(rkey.getStartRow())+",  " +
          Bytes.toStringBinary(rkey.getStopRow()));

      ++i;
    }
  }

  /**
   * log the key ranges at debug level
   */
  public static void logKeyRanges (List<ConditionNode.RowkeyRange> sekeys)
  {
    // Debug-level counterpart of printKeyRanges, relying on RowkeyRange.toString for the format.
    LOG.debug("StartEndKeys");
    int i = 0;
    for ( ConditionNode.RowkeyRange rkey : sekeys)
    {
      LOG.debug("Range " + i + " : " + rkey.toString());
      ++i;
    }
  }

  /**
   * Generates a list of start/end key pairs.
   *
   * If startKeys = {a, b, c}, endKeys will be {b, c, N}, where N is the end key
   * of the last range, an empty byte array.
   *
   * Note that there must be an equal number of start and end keys.
   */
  public static List <ConditionNode.RowkeyRange> GenStartEndKeys(List<ByteBufWritableComparable> startKeys) throws IOException {
    // Each range runs from one start key to the next, and the last range is open-ended. For
    // example, {a, b, c} gives (a, b), (b, c), (c, empty). An empty input is rejected because
    // there would be no range to build.
    if (startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    List<ByteBufWritableComparable> sklist = new ArrayList<ByteBufWritableComparable>(startKeys.size());
    List<ByteBufWritableComparable> eklist = new ArrayList<ByteBufWritableComparable>(startKeys.size());

    for(ByteBufWritableComparable k : startKeys)
    {
      sklist.add(k);
    }

    if ( startKeys.size() > 0 ) {
      // populate the endKeys, where each endKey is equal
      // to the next startKey, and the last endKey is an
      // empty byte array
      ListIterator<ByteBufWritableComparable> iter =
          startKeys.listIterator(1);
      while (iter.hasNext()) {
        ByteBufWritableComparable k = iter.next();
        eklist.add(k);
      }

      // An empty stop row marks the last range as reaching the end of the table.
      byte[] lastEndKey = new byte[0];
      eklist.add(new ByteBufWritableComparable(ByteBuffer.wrap(lastEndKey)));
    }

    List <ConditionNode.RowkeyRange> rangeList = new ArrayList <ConditionNode.RowkeyRange>(startKeys.size());

    ListIterator<ByteBufWritableComparable> skIter = sklist.listIterator(0);
    ListIterator<ByteBufWritableComparable> ekIter = eklist.listIterator(0);
    while(skIter.hasNext() && ekIter.hasNext())
    {
      ConditionNode.RowkeyRange keyRange = new ConditionNode.RowkeyRange(skIter.next().getBytes(), ekIter.next().getBytes());
      rangeList.add(keyRange);
    }

    if ( ( skIter.hasNext() && !ekIter.hasNext() ) ||
        ( !skIter.hasNext() && ekIter.hasNext() ) )
    {
      throw new IllegalArgumentException("startKeys has size " +
        sklist.size() + ", but endKeys has size " + eklist.size());
    }

    return rangeList;
  }

  /**
   * read the key range written by writeKeyRange to partitionsPathName
   */
  public static List<ByteBufWritableComparable> readKeyRange(Configuration conf, String partitionsPathName) throws IOException {
    return readKeyRange(conf, new Path(partitionsPathName));
  }

  /**
   * read the key range written by writeKeyRange to partitionsPath
   */
  public static List<ByteBufWritableComparable> readKeyRange(Configuration conf, Path partitionsPath) throws IOException
  {
    // Reads keys in file order and returns them. An empty file yields an empty list. Keys must be
    // strictly increasing; otherwise the reader is closed and an IOException names the offending
    // position.
    ArrayList<ByteBufWritableComparable> ret = new ArrayList<ByteBufWritableComparable>();

    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Reader reader = new SequenceFile.Reader(fs, partitionsPath, conf);

    ByteBuffer key1 = null;
    ByteBuffer key2 = null;
    ByteBufWritableComparable iKey = new ByteBufWritableComparable();
    NullWritable value = NullWritable.get();

    LOG.debug("readSegKeyRange: " + partitionsPath.toString());

    int i = 0;
    while (reader.next(iKey, value)) {
      // key1 keeps the previous key so each key can be compared with the one before. The
      // comparison is skipped for the first record, when i is 0. For example, the keys "", "b",
      // "b" fail at i = 2 because the two "b" keys compare equal.
      key1 = key2;
      key2 = iKey.getByteBuf();

      if ( ( i > 0 ) && ( Bytes.compareTo(Bytes.getBytes(key1), Bytes.getBytes(key2)) >= 0 ) ) {
        reader.close();
        throw new IOException("Current keyrange " + i + " startky(" +
            Bytes.toStringBinary(key2) + ") should be larger than the previous keyrange startkey(" +
            Bytes.toStringBinary(key1) + ")");
      }

      LOG.debug("\t (" + Bytes.toStringBinary(key2) + ")");
      ret.add(new ByteBufWritableComparable(key2));

      ++i;
    }
    LOG.debug("Done readSegKeyRange: " + partitionsPath.toString() + ", list length=" + Integer.toString(i));
    reader.close();
    return ret;
  }

  /**
   * write the key range; use readKeyRange to read it
   */
  public static void writeKeyRange (Configuration conf, String partitionsPathName, List<ByteBufWritableComparable> startKeys) throws IOException
  {
    writeKeyRange(conf, new Path(partitionsPathName), startKeys);
  }

  /**
   * write the key range; use readKeyRange to read it
   */
  public static void writeKeyRange (Configuration conf, Path partitionsPath, List<ByteBufWritableComparable> startKeys) throws IOException
  {
    // An empty list is rejected before any file is created, so readers never see an empty key file
    // from this method.
    if (startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    Path parentPath = partitionsPath.getParent();
    FileSystem fs = partitionsPath.getFileSystem(conf);
    // Only the missing parent is created here; SequenceFile.createWriter then creates or
    // overwrites the file itself.
    if (!fs.exists(parentPath)) {
      LOG.debug("create directory " + parentPath.toString());
      fs.mkdirs(parentPath);
    }

    SequenceFile.Writer writer = SequenceFile.createWriter(
        fs, conf, partitionsPath, ByteBufWritableComparable.class, NullWritable.class);

    LOG.debug("writeSegKeyRange to file " + partitionsPath.toString());
    ByteBufWritableComparable prevKey = null;
    try {
      for (ByteBufWritableComparable startKey: startKeys) {
        // Order is checked with compareTo while writing. On a violation, the finally block closes
        // the writer, leaving a file that holds only the keys written before the bad one.
        if ( ( prevKey != null ) && ( prevKey.compareTo(startKey) >= 0 ) ) {
          throw new IOException("Current startky(" +
              startKey.toString() + ") should be larger than the previous startkey(" +
              prevKey.toString() + ")");
        }
        LOG.debug("\t (" + startKey.toString() + ")");
        ByteBuffer startKeyBuf = startKey.getByteBuf();
        // Each key is appended as a new wrapper around the same buffer.
        writer.append(new ByteBufWritableComparable(startKeyBuf), NullWritable.get());
        prevKey = startKey;
      }

    } finally {
      writer.close();
    }
  }

  public static void copyKeyRangeFile(Configuration srcConf,   String srcPathName,
          Configuration dstConf,   String dstPathName) throws IOException
  {
    // Round trip through readKeyRange and writeKeyRange, so the order is validated on both sides.
    // An empty source file makes writeKeyRange throw IllegalArgumentException. Separate
    // configurations allow source and destination on different filesystems.
    List<ByteBufWritableComparable> startKeys = readKeyRange(srcConf, srcPathName);
    writeKeyRange(dstConf, dstPathName, startKeys);
  }

  public static void copyKeyRangeFile(Configuration srcConf,   Path srcPath,
      Configuration dstConf,   Path dstPath) throws IOException
  {
    List<ByteBufWritableComparable> startKeys = readKeyRange(srcConf, srcPath);
    writeKeyRange(dstConf, dstPath, startKeys);
  }

  /**
   * write the tablet key ranges to file
   */
  public static void writeTabletKeyRange (String tblKeyPathName, String tblName) throws IOException
  {
    // A default Configuration is used, so the output path is resolved against the default
    // filesystem unless it carries its own scheme.
    Configuration conf = new Configuration();
    Table table = MapRDBImpl.getTable(tblName);

    List<ByteBufWritableComparable> tblKeys;
    try {
      tblKeys = getRegionStartKeys(table);
    } finally {
      table.close();
    }
    // The TreeSet sorts by compareTo and drops duplicates. This yields the strictly increasing
    // list that writeKeyRange demands. With no tablets at all, first() throws
    // NoSuchElementException.
    TreeSet<ByteBufWritableComparable> sortedTblKeys = new TreeSet <ByteBufWritableComparable>(tblKeys);

    //Sort the list and check keys
    ByteBufWritableComparable first = sortedTblKeys.first();
    // The smallest key must be the empty key, because the first tablet has to cover the start of
    // the key space.
    if ( ! first.equals(ByteBufWritableComparable.EMPTY_BYTEBUFFER)) {
      throw new IllegalArgumentException("First region of table should have empty start key. Instead has(" + first.toString() + ") with size " + first.getLength());
    }

    //Convert to key array
    ByteBufWritableComparable [] sortedList= new ByteBufWritableComparable[sortedTblKeys.size()];
    sortedList = sortedTblKeys.toArray(sortedList);

    LOG.info("write region start keys to " + tblKeyPathName + " for table "+tblName);
    writeKeyRange (conf, tblKeyPathName, Arrays.asList(sortedList));
  }

  /**
   * write the segment key ranges to file
   */
  public static int writeSegKeyRange (String segKeyPathName, String tblName) throws IOException
  {
    // Writes the segment start keys through its own SequenceFile writer rather than writeKeyRange.
    // It returns segnum, the number of documents taken from the segment scan.
    Configuration conf = new Configuration();
    LOG.debug("writeSegKeyRange to file " + segKeyPathName + " for table "+tblName);
    Path partitionsPath = new Path(segKeyPathName);
    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Writer writer = SequenceFile.createWriter(
        fs, conf, partitionsPath, ByteBufWritableComparable.class, NullWritable.class);

    Table table = MapRDBImpl.getTable(tblName);
    DocumentStream rs = ((MapRDBTableImpl)table).segmentKeyScan();

    Iterator<Document> itrs = rs.iterator();

    int segnum = 0;
    boolean isEmpty = false;
    Document res = null;

    // The table counts as empty when the scan yields nothing or its first document is null. In the
    // null case, segnum is already 1 and is returned as such.
    if (!itrs.hasNext()) {
      isEmpty = true;
    } else {
      res = itrs.next();
      segnum++;
      if (res == null) {
        isEmpty = true;
      }
    }

    if (isEmpty) {
      rs.close();
      table.close();
      if (LOG.isInfoEnabled()) {
        LOG.info("No segment key range returned from server. "
            + "Write only -INF(EMPTY_BYTE_ARRAY) segment start key to " + partitionsPath.toString() + " for empty table "+ tblName);
      }
      LOG.debug("\t (" + ByteBufWritableComparable.EMPTY_BYTEBUFFER + ")");
      // Even an empty table gets the empty key, so the file always holds at least one key and
      // begins with the empty key, as splitSubRegionKeysbyRegionKeys requires.
      writer.append(ByteBufWritableComparable.EMPTY_BYTEBUFFER, NullWritable.get());
      writer.close();
      return segnum;
    }

    /* The empty start key is always written first. If the first segment key
     * is not empty, it is written as well, so the empty key covers the
     * beginning of the table. */
    Value firstId = res.getId();
    Value.Type idType = firstId.getType();
    // Records whether the first id is empty. If it is, the id is not appended again after the
    // empty key; a second empty key would break the strictly increasing order.
    boolean firstIsEmpty = true;
    // Only STRING and BINARY ids are accepted. Any other type closes the scan, the table and the
    // writer, and throws.
    if (idType == Value.Type.STRING) {
      if ( !firstId.getString().isEmpty() ) {
        LOG.info("First region of table does not have any data. We will add the empty start key "
           + " to cover these beginning empty regions. The first region with data has start key ("
           + (firstId.getString()) + ")");
        firstIsEmpty = false;
      }
    } else if (idType == Value.Type.BINARY) {
      if ( !firstId.getBinary().equals(ByteBuffer.wrap(new byte[0]))) {
        LOG.info("First region of table does not have any data. We will add the empty start key "
           + " to cover these beginning empty regions. The first region with data has start key ("
           + Bytes.toStringBinary(firstId.getBinary()) + ")");
        firstIsEmpty = false;
      }
    } else {
      rs.close();
      table.close();
      writer.close();
      throw new IOException("Only String and Binary Document IDs are supported, "
          + "and this ID has type " + idType + ")");
    }

    LOG.debug("write segment start keys to " + partitionsPath.toString() + " for table "+ tblName);
    LOG.debug("\t (" + ByteBufWritableComparable.EMPTY_BYTEBUFFER.toString() + ")");
    writer.append(ByteBufWritableComparable.EMPTY_BYTEBUFFER, NullWritable.get());

    // Keys are the IdCodec encoding of each id. These encoded bytes, not the raw ids, are compared
    // and written.
    byte [] rKey1 = Bytes.getBytes(IdCodec.encode(res.getId()));
    // rKey2 always holds the last key seen. When the first id is empty and not written, the next
    // key is still compared against its encoding.
    byte [] rKey2 = rKey1;
    ByteBufWritableComparable iKey = null;
    if (!firstIsEmpty) {
      iKey = new ByteBufWritableComparable(ByteBuffer.wrap(rKey2));

      LOG.debug("\t (" + Bytes.toStringBinary(rKey2) + ")");
      writer.append(iKey, NullWritable.get());
    }

    while (itrs.hasNext()) {
      res = itrs.next();
      // segnum counts every document, including the first one handled above.
      segnum++;
      rKey1 = rKey2;
      rKey2 = Bytes.getBytes(IdCodec.encode(res.getId()));
      // Segment keys must be strictly increasing. The scan, table and writer are all closed before
      // throwing because this method opened them itself.
      if ( Bytes.compareTo(rKey1, rKey2) >= 0 ) {
        rs.close();
        table.close();
        writer.close();
        throw new IOException("Current keyrange startky(" + Bytes.toStringBinary(rKey2) +
            ") should be larger than the previous keyrange startkey(" +
            Bytes.toStringBinary(rKey1) + ")");
      }

      iKey = new ByteBufWritableComparable(ByteBuffer.wrap(rKey2));
      LOG.debug("\t (" + Bytes.toStringBinary(rKey2) + ")");
      writer.append(iKey, NullWritable.get());
    }
    // On the normal path, the scan, table and writer are closed only after the last key is
    // written.
    rs.close();
    table.close();
    writer.close();
    LOG.debug("Total " + segnum + " segement startKey written.");

    return segnum;
  }

  /**
   * split the segment keys by regionStartKeys to segment key files under outputSubRegionKeyDir
   * as KEYPREFIX list of keys of the first segement. (segmentkeyfilename+key form as, k_<first segement key>)
   * write the corresponding regionStartKeys as KEYPREFIX list of keys of their first segement
   *
   * @throws IOException
   */
  public static void splitSubRegionKeysbyRegionKeys(
      String inputRegionKeyFileName,
      String inputSubRegionKeyFileName,
      String outputSplitKeyFileName,
      String outputSubRegionKeyDir) throws IOException
      {
    // readKeyRange checks that the tablet keys are in order, but not that the first key is empty.
    Configuration conf = new Configuration();
    List<ByteBufWritableComparable> tblKeys = readKeyRange (conf, inputRegionKeyFileName);
    splitSubRegionKeysbyRegionKeys(tblKeys, inputSubRegionKeyFileName, outputSplitKeyFileName, outputSubRegionKeyDir);
    return;
      }

  /**
   * split the segment keys by regionStartKeys to segment key files under outputSubRegionKeyDir
   * as KEYPREFIX list of keys of the first segement. (segmentkeyfilename+key form as, k_<first segement key>)
   * Write the corresponding regionStartKeys as KEYPREFIX list of keys of their first segement
   */
  static void splitSubRegionKeysbyRegionKeys(List<ByteBufWritableComparable> tblKeys,
          String inputSubRegionKeyFileName,
          String outputSplitKeyFileName,
          String outputSubRegionKeyDir) throws IOException
          {
    // Walks tablets as a (start, end) window while reading segment keys in order. Each segment key
    // below the current tablet's end joins the current group. At the first key at or past that
    // end, the group is written out, its first key joins the split list, and the window moves to
    // the next tablet. For example, tablets {"", "m"} and segments {"", "c", "m", "p"} give a
    // FIRSTKEYNAME file with "", "c" and a KEYPREFIX file with "m", "p". The split file then holds
    // "" and "m". Split keys are always segment keys.
    Configuration conf = new Configuration();
    Iterator<ByteBufWritableComparable> itTblKeys = tblKeys.iterator();

    // tblKeys must be non-empty; next() on an empty list throws NoSuchElementException. With a
    // single tablet, curTblEndKey stays null and every segment key falls into one group.
    ByteBufWritableComparable curTblStartKey = itTblKeys.next();
    ByteBufWritableComparable curTblEndKey = null;
    if (itTblKeys.hasNext()) {
      curTblEndKey = itTblKeys.next();
    }
    ArrayList<ByteBufWritableComparable> curTblSegKeys = new ArrayList<ByteBufWritableComparable>();
    ArrayList<ByteBufWritableComparable> tblSplitKeys = new ArrayList<ByteBufWritableComparable>();

    Path partitionsPath = new Path(inputSubRegionKeyFileName);

    FileSystem fs = partitionsPath.getFileSystem(conf);
    SequenceFile.Reader reader = new SequenceFile.Reader(fs, partitionsPath, conf);

    ByteBufWritableComparable iKey = new ByteBufWritableComparable();
    NullWritable value = NullWritable.get();

    LOG.debug("readSegKeyRange: " + partitionsPath.toString());

    /* The first segment key must be the empty start key. */
    if (!reader.next(iKey, value)) {
      reader.close();
      throw new IOException("No  key in sub-region file " +
          inputSubRegionKeyFileName);
    }

    ByteBuffer rKey1 = iKey.getByteBuf();
    ByteBuffer rKey2 = rKey1;
    // The first segment key must equal the empty key, as writeSegKeyRange produces, so the first
    // group starts at the beginning of the table.
    if (iKey == null || !iKey.equals(ByteBufWritableComparable.EMPTY_BYTEBUFFER)) {
      reader.close();
      throw new IOException("First segment of the table should have empty start key. Instead has: " + iKey);
    }

    /* As long as the rKey2 compares less than the next region key,
         * it belongs to the current region.*/
    curTblSegKeys.add(new ByteBufWritableComparable(rKey2));
    LOG.debug("\t0 (" + Bytes.toStringBinary(rKey2) + ")");

    int cnt = 1;
    while (reader.next(iKey, value)) {
      rKey1 = rKey2;
      rKey2 = iKey.getByteBuf();

      // Segment keys must be strictly increasing; the grouping relies on this order.
      if ( Bytes.compareTo(Bytes.getBytes(rKey1), Bytes.getBytes(rKey2)) >= 0 ) {
        reader.close();
        throw new IOException("Current keyrange startky(" + Bytes.toStringBinary(rKey2) +
            ") should be larger than the previous keyrange startkey(" +
            Bytes.toStringBinary(rKey1) + ")");
      }

      /* If we reach the end of the tablet, all keys collected for the current tablet
             * are written out to a segment file. */
      if (curTblEndKey != null && Bytes.compareTo(Bytes.getBytes(rKey2), curTblEndKey.getBytes()) >= 0) {
        /* The empty first key is written to a file named FIRSTKEYNAME. */
        String tblSegKeysFileName = KEYPREFIX + curTblSegKeys.get(0);
        if (curTblSegKeys.get(0).equals(ByteBufWritableComparable.EMPTY_BYTEBUFFER)) {
          tblSegKeysFileName = FIRSTKEYNAME;
        }

        LOG.debug(Integer.toString(curTblSegKeys.size()) + " segments to write.");

        // writeKeyRange checks the group's order again and creates outputSubRegionKeyDir if it is
        // missing.
        writeKeyRange (conf, outputSubRegionKeyDir + "/" + tblSegKeysFileName, curTblSegKeys);
        tblSplitKeys.add(curTblSegKeys.get(0));
        curTblSegKeys.clear();
        curTblStartKey = curTblEndKey;
        if (itTblKeys.hasNext()) {
          curTblEndKey = itTblKeys.next();
        } else {
          /* The last tablet has been reached. */
          curTblEndKey = null;
        }
        // The key that crossed the boundary starts the next group, so each group after the first
        // begins at the first segment key at or past a tablet's start key.
        curTblSegKeys.add(new ByteBufWritableComparable(rKey2));
        LOG.debug("\t"+Integer.toString(cnt)+" (" + Bytes.toStringBinary(rKey2) + ")");
      } else {
        /* Otherwise, it is just another key in the current tablet. */
        curTblSegKeys.add(new ByteBufWritableComparable(rKey2));
        LOG.debug("\t"+Integer.toString(cnt)+" (" + Bytes.toStringBinary(rKey2) + ")");
      }
      ++cnt;
    }
    // The last group has no end key to stop it, so it takes every remaining key up to the end of
    // the file.
    if (curTblSegKeys.size() > 0) {
      /* Same file naming as above for the remaining keys. */
      String tblSegKeysFileName = KEYPREFIX + curTblSegKeys.get(0);
      if (curTblSegKeys.get(0).equals(ByteBufWritableComparable.EMPTY_BYTEBUFFER)) {
        tblSegKeysFileName = FIRSTKEYNAME;
      }

      writeKeyRange (conf, outputSubRegionKeyDir + "/" +  tblSegKeysFileName, curTblSegKeys);
      tblSplitKeys.add(curTblSegKeys.get(0));
    }
    reader.close();
    // The split file is written after all the groups, with one first key per group, in order.
    // Because those first keys are increasing, writeKeyRange accepts them.
    writeKeyRange (conf, outputSplitKeyFileName, tblSplitKeys);

    // cnt counts every segment key read, including the initial empty key.
    LOG.debug("Total " + cnt + " segement startKey written into " + tblSplitKeys.size()  + " tablet key range files.");
          }

  /**
   * write a string into a file
   */
  public static void writeStringToFile(Configuration conf, String msg, String filePathName) throws IOException
  {
    Path filePath = new Path(filePathName);
    FileSystem fs = filePath.getFileSystem(conf);
    // create with overwrite set to true replaces any existing file. OutputStreamWriter without a
    // charset uses the platform default encoding.
    BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(filePath,true)));
    LOG.debug("Write " + msg + " to file " + filePathName);
    br.write(msg);
    br.close();
  }

  /**
   * Build the diffTables argument list from the given arguments: the value of
   * -outdir is replaced by diffTableOutdir, and the key range files and the
   * mapreduce flag are appended.
   */
  public static String [] diffTablesWithCrcArgToDiffTablesArg(String diffTableOutdir, String splitKRFile, String includeKRFile, String [] diffArgs)
  {
    // An empty array is returned only when there are no arguments and no key range files. An
    // include file without a split file is rejected.
    if ((diffArgs.length == 0) && splitKRFile == null && includeKRFile == null) {
      return new String [0];
    }

    if ((includeKRFile != null) && (splitKRFile == null)) {
      throw new IllegalArgumentException("Input key range file is missing.");
    }

    // For example, outdir "/new", split "s.kr", no include file and the args {"-src", "/t1",
    // "-outdir", "/old"} give {"-src", "/t1", "-outdir", "/new", "-split_keyrange", "s.kr",
    // "-mapreduce", "true"}. If diffArgs contains no -outdir, none is added.
    ArrayList <String> rangeArgs = new ArrayList<String>();

    for (int i =0; i< diffArgs.length; i++) {
      if (diffArgs[i].equalsIgnoreCase("-outdir")) {
        // The caller's array is changed in place, and the match ignores case. With no value slot
        // after -outdir, the value is appended after it.
        if (i + 1 == diffArgs.length) {
          rangeArgs.add(diffArgs[i]);
          rangeArgs.add(diffTableOutdir);
          // The break stops the loop so the -outdir flag is not added a second time by the append
          // that follows.
          break;
        }
        diffArgs[i+1] = diffTableOutdir;
        LOG.debug("diffTables -outdir =(" + diffArgs[i+1]+")");
      }
      rangeArgs.add(diffArgs[i]);
    }

    if (splitKRFile != null) {
      rangeArgs.add("-split_keyrange");
      rangeArgs.add(splitKRFile);
    }

    if (includeKRFile != null) {
      rangeArgs.add("-keyrange_included");
      rangeArgs.add(includeKRFile);
    }

    // The mapreduce flag is appended whenever a non-empty array is returned.
    rangeArgs.add("-mapreduce");
    rangeArgs.add("true");

    String [] retArr =  new String [rangeArgs.size()];
    retArr = rangeArgs.toArray(retArr);
    LOG.info(rangeArgs.toString());
    return retArr;
  }
}
