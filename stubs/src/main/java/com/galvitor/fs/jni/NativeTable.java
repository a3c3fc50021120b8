// Stand-in for the client's native table handle: one table's rows, tablets and bulk loaders, in memory.
package com.galvitor.fs.jni;

import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class NativeTable {

  /** System property: the rows a tablet holds before it splits at its middle row. */
  public static final String SPLIT_ROWS = "galvitor.db.tablet.split.rows";

  public final TableDescriptorImpl desc;
  /** Row key to family id to encoded family, in unsigned byte order. */
  public final TreeMap<byte[], Map<Integer, ByteBuffer>> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  /** The tablets' start rows; the first is the empty key. */
  public final TreeSet<byte[]> tabletStarts = new TreeSet<>(Bytes.BYTES_COMPARATOR);
  private final Map<Long, List<MapRPut>> loaders = new HashMap<>();
  private long lastLoader;

  public NativeTable(TableDescriptorImpl desc) {
    this.desc = desc;
    tabletStarts.add(new byte[0]);
  }

  public static int splitRows() {
    return Integer.getInteger(SPLIT_ROWS, 100000);
  }

  /** The rows from start (included) to stop (left out, empty for no end). */
  public SortedMap<byte[], Map<Integer, ByteBuffer>> rows(byte[] start, byte[] stop) {
    return stop.length == 0 ? rows.tailMap(start) : rows.subMap(start, stop);
  }

  public void put(MapRPut put) throws IOException {
    apply(put);
  }

  /** Sets or deletes the put's families, then splits the row's tablet once it holds too many rows. */
  public synchronized void apply(MapRPut put) {
    Map<Integer, ByteBuffer> row = rows.computeIfAbsent(put.key, k -> new HashMap<>());
    for (int i = 0; i < put.familyIds.size(); i++) {
      if (put.bufs.get(i) == null) {
        row.remove(put.familyIds.get(i));
      } else {
        row.put(put.familyIds.get(i), put.bufs.get(i));
      }
    }
    byte[] next = tabletStarts.higher(put.key);
    SortedMap<byte[], ?> tablet = rows(tabletStarts.floor(put.key), next == null ? new byte[0] : next);
    if (tablet.size() > splitRows()) {
      tabletStarts.add(tablet.keySet().stream().skip(tablet.size() / 2).findFirst().get());
    }
  }

  public synchronized long getBulkLoader(byte[] uuid) {
    loaders.put(++lastLoader, new ArrayList<>());
    return lastLoader;
  }

  /** Keeps the rows, given in ascending key order, until the loader closes. */
  public synchronized void bulkLoaderAppendEncoded(long id, MapRJSONPut[] puts) {
    loaders.get(id).addAll(Arrays.asList(puts));
  }

  public synchronized void bulkLoaderClose(long id) {
    loaders.remove(id).forEach(this::apply);
  }
}
