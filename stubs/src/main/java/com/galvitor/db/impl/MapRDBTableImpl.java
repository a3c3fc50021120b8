// Stand-in for the database client's table: reads, writes and tablets over a NativeTable in memory.
package com.galvitor.db.impl;

import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.NativeTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.base.DocumentStreamBase;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

public class MapRDBTableImpl extends BaseJsonTable {

  private static final byte[] NONE = new byte[0];

  private final String name;
  private final NativeTable store;
  /** Writes held back while BUFFERWRITE is on, until flush or close. */
  private final List<Runnable> buffered = new ArrayList<>();

  public MapRDBTableImpl(String name, NativeTable store) {
    this.name = name;
    this.store = store;
  }

  public String getName() {
    return name;
  }

  public TableDescriptor getTableDescriptor() {
    return store.desc;
  }

  public NativeTable maprTable() {
    return store;
  }

  public Map<FieldPath, Integer> idPathMap() {
    return Constants.DEFAULT_FAMILY_MAP;
  }

  public void insertOrReplace(Value id, Document doc) {
    MapRDBTableImplHelper.insertOrReplace(this, IdCodec.encode(id), RowcolCodec.encode(doc, idPathMap(), false, true));
  }

  /** Applies the mutation to the stored row, or to an empty one. */
  public void update(Value id, DocumentMutation mutation) {
    byte[] key = IdCodec.encodeAsBytes(id);
    write(() -> {
      synchronized (store) {
        Map<Integer, ByteBuffer> row = store.rows.get(key);
        DBDocumentImpl doc = row == null ? new DBDocumentImpl() : read(key, row);
        ((MutationImpl) mutation).apply(doc);
        store.apply(MapRDBTableImplHelper.toMapRPut(ByteBuffer.wrap(key),
            RowcolCodec.encode(doc, idPathMap(), false, true)));
      }
    });
  }

  void put(MapRPut put) {
    write(() -> store.apply(put));
  }

  private void write(Runnable w) {
    if (isOn(TableOption.BUFFERWRITE)) {
      buffered.add(w);
    } else {
      w.run();
    }
  }

  public void flush() {
    buffered.forEach(Runnable::run);
    buffered.clear();
  }

  public void close() {
    flush();
  }

  public TabletInfo[] getTabletInfos() {
    return getTabletInfos(null);
  }

  /** Each tablet with its range intersected with the condition's ranges; tablets outside it are left out. */
  public TabletInfo[] getTabletInfos(QueryCondition cond) {
    List<TabletInfo> infos = new ArrayList<>();
    for (RowkeyRange t : tablets()) {
      List<RowkeyRange> in = new ArrayList<>();
      for (RowkeyRange r : cond == null ? List.of(t) : ((ConditionImpl) cond).getRowkeyRanges()) {
        RowkeyRange both = t.intersect(r);
        if (both != null) {
          in.add(both);
        }
      }
      if (!in.isEmpty()) {
        long size = rows(t).entrySet().stream()
            .mapToLong(e -> e.getKey().length + e.getValue().values().stream().mapToInt(ByteBuffer::remaining).sum()).sum();
        infos.add(new TabletInfoImpl(t.getStartRow(), new ConditionImpl(in), size));
      }
    }
    return infos.toArray(new TabletInfo[0]);
  }

  private List<RowkeyRange> tablets() {
    List<RowkeyRange> tablets = new ArrayList<>();
    synchronized (store) {
      byte[] start = null;
      for (byte[] next : store.tabletStarts) {
        if (start != null) {
          tablets.add(new RowkeyRange(start, next));
        }
        start = next;
      }
      tablets.add(new RowkeyRange(start, NONE));
    }
    return tablets;
  }

  private SortedMap<byte[], Map<Integer, ByteBuffer>> rows(RowkeyRange r) {
    return store.rows(r.getStartRow(), r.getStopRow());
  }

  public DocumentStream find() {
    return find(null, (String[]) null);
  }

  public DocumentStream find(String... paths) {
    return find(null, paths);
  }

  public DocumentStream find(QueryCondition cond) {
    return find(cond, (String[]) null);
  }

  /** The rows in the condition's ranges, in key order, with only the given paths when there are any. */
  public DocumentStream find(QueryCondition cond, String... paths) {
    List<Document> docs = new ArrayList<>();
    synchronized (store) {
      for (RowkeyRange r : cond == null ? List.of(new RowkeyRange(NONE, NONE)) : ((ConditionImpl) cond).getRowkeyRanges()) {
        for (Map.Entry<byte[], Map<Integer, ByteBuffer>> e : rows(r).entrySet()) {
          docs.add(project(read(e.getKey(), e.getValue()), paths));
        }
      }
    }
    return stream(docs);
  }

  private Document project(DBDocumentImpl doc, String[] paths) {
    DBDocumentImpl out = doc;
    if (paths != null) {
      out = new DBDocumentImpl();
      out.setId(doc.getId());
      for (String p : paths) {
        Value v = doc.getValue(p);
        if (v != null) {
          out.set(p, v);
        }
      }
    }
    if (isOn(TableOption.EXCLUDEID)) {
      out.delete("_id");
    }
    return out;
  }

  private DBDocumentImpl read(byte[] key, Map<Integer, ByteBuffer> row) {
    DBDocumentImpl doc = RowcolCodec.decode(row);
    doc.setId(IdCodec.decode(ByteBuffer.wrap(key)));
    return doc;
  }

  /** One document per segment, a run of rows within a tablet; its _id is the segment's first row key. */
  public DocumentStream segmentKeyScan() {
    List<Document> segments = new ArrayList<>();
    int segmentRows = Math.max(1, NativeTable.splitRows() / 4);
    synchronized (store) {
      for (RowkeyRange t : tablets()) {
        int i = 0;
        for (byte[] key : rows(t).keySet()) {
          if (i++ % segmentRows == 0) {
            DBDocumentImpl segment = new DBDocumentImpl();
            segment.setId(IdCodec.decode(ByteBuffer.wrap(key)));
            segments.add(segment);
          }
        }
      }
    }
    return stream(segments);
  }

  private static DocumentStream stream(List<Document> docs) {
    return new DocumentStreamBase() {
      @Override
      protected Iterator<Document> iteratorDerived() {
        return docs.iterator();
      }
    };
  }
}
