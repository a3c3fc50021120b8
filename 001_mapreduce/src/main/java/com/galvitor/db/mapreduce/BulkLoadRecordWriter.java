package com.galvitor.db.mapreduce;

import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.EncodedBufFamIdInfo;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.rowcol.IdValueComparator;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.fs.jni.MapRJSONPut;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a row to MapR-DB incrementally using mutations for bulk loads.
 * The rows must be sent to the record writer in sorted order.
 * No functionality to make this thread safe exists.
 * Takes in (value, DocumentMutation) or (value, Document) as input
 */

public class BulkLoadRecordWriter extends RecordWriter<Value, Document>
{
  private static final Logger LOG = LoggerFactory.getLogger(BulkLoadRecordWriter.class);

  // initialized with corresponding table
  private final MapRDBTableImpl maprDbTable;

  /**
   * Zero means no bulk loader is open; open() acquires one lazily and close() resets it to zero.
   */
  private long bulkLoaderId;

  private MapRJSONPut prevRecord;
  private int curNumFamilies;
  // Buffers to keep track of key/record that are currently being batched
  private Value prevKey;
  private Value curKey;
  private Document curRecord;
  private ByteBuffer curRecordEncoded;
  private List<MapRJSONPut> bufferedPuts;
  /**
   * Compared against PUTS_BYTES_THRESHOLD in potentiallyFlush and reset to zero after each flush.
   */
  private long totalBufferedLen;

  /**
   * Set from maprdb.bulkload.uuid through Bytes.toBytesBinary; stays null when the key is unset
   * and is passed to getBulkLoader as it is.
   */
  private byte[] tableUuid;

  private Map<FieldPath, Integer> cfIdPathMap =  null;
  private SerializedFamilyInfo[] famInfo;
  private IdValueComparator valueComparator;


  /**
   * Buffered puts are flushed once 100 of them are held, or once the byte threshold below is
   * reached, whichever comes first.
   */
  private static final int PUTS_NUM_THRESHOLD = 100;

  // Buffered puts are flushed once the buffered length reaches this many bytes.
  private static final int PUTS_BYTES_THRESHOLD = 1 << 20;

  public BulkLoadRecordWriter(Configuration conf, Path tablePath) throws IOException, TableNotFoundException {
    this.maprDbTable = (MapRDBTableImpl)MapRDBImpl.getTable(conf, tablePath);
    final String uuid = conf.get("maprdb.bulkload.uuid");
    if (uuid != null) {
      this.tableUuid = Bytes.toBytesBinary(uuid);
    } else {
      this.tableUuid = null;
    }
    this.cfIdPathMap = this.maprDbTable.idPathMap();

    assert(cfIdPathMap != null);

    this.totalBufferedLen = 0;
    this.bufferedPuts = new ArrayList<>();
    this.curNumFamilies = 0;
    this.curKey = null;
    this.prevKey = null;
    this.curRecord = null;
    this.curRecordEncoded = null;
    this.prevRecord = null;
    this.famInfo = null;
    this.valueComparator = new IdValueComparator();
  }

  /**
   * Called on every write; a bulk loader is requested only for bulkload tables and only while none
   * is open.
   */
  private void open() throws IOException {
    if (this.maprDbTable.getTableDescriptor().isBulkLoad() && this.bulkLoaderId == 0) {
      this.bulkLoaderId = this.maprDbTable.maprTable().getBulkLoader(this.tableUuid);
    }
  }

  /**
   * Buffers the document mutation record, flush when the buffer size is over a given threshold.
   * On receiving a null key and null record, this function is interpreted as a signal
   * to flush whatever is in the buffer.
   *
   * @param idValue row key
   * @param mutation document mutation
   * @throws IOException
   */
  public void write(Value idValue, DocumentMutation mutation) throws IOException, InterruptedException,
          NullPointerException {
    // Runs before the flush signal is handled, so a flush can find an open bulk loader.
    open();
    if (idValue == null && mutation == null) {
      // SIGNAL to flush
      this.flush();
      return;
    }
    else if (idValue == null) {
      throw new NullPointerException("Row key cannot be null.");
    } else if (mutation == null) {
      throw new NullPointerException("Document mutation cannot be null.");
    }
    MutationImpl rmi = (MutationImpl) mutation;
    // Keys must be strictly ascending under IdValueComparator: an equal key is dropped with a
    // warning, and a smaller key fails with an IOException.
    if (this.prevKey != null) {
      int cmp = valueComparator.compareTo(prevKey, idValue);
      // ignore the duplicate record with the same key
      if(cmp == 0) {
        LOG.warn("Ignoring duplicate key-record");
        return;
      }
      // Sorted order is not followed
      if (cmp > 0) {
        throw new IOException("Received unsorted key-value.");
      }
    }
    // Bulk loader appends are built from the mutation alone, so mutations that need a server-side
    // read are rejected.
    if (rmi.needsReadOnServer()) {
      throw new IOException("BulkLoadRecordWriter not supported for RecordMutation that needs read on server.");
    }
    // A different key means the previous row is finished, so the buffer may be flushed at this row
    // boundary; potentiallyFlush also clears curKey.
    if (this.curKey != null && valueComparator.compareTo(this.curKey, idValue) != 0) {
      this.potentiallyFlush();
    }
    if (this.curKey == null) {
      this.curKey = idValue;
    }
    // In the case of no bulkload we just do put on the table directly instead of buffering
    if (!this.maprDbTable.getTableDescriptor().isBulkLoad()) {
        this.famInfo = rmi.rowcolSerialize(this.cfIdPathMap, false);
        MapRDBTableImplHelper.insertOrReplace(this.maprDbTable, IdCodec.encode(idValue.getString()), famInfo);
        return;
    }
    this.famInfo = rmi.rowcolSerialize(this.cfIdPathMap, true);

    assert(this.famInfo != null);

    // curKey equals idValue here, because potentiallyFlush cleared any different key and it was
    // set again just above.
    MapRJSONPut mput = new MapRJSONPut(IdCodec.encodeAsBytes(this.curKey), this.famInfo.length);
    // prevKey advances only once a put is built, so the ordering checks cover only buffered rows.
    this.prevKey = this.curKey;
    for (SerializedFamilyInfo i : this.famInfo) {
      switch(i.getAction()) {
        // NO_ACTION families add no entry, DELETE_FAMILY adds a null buffer, and SET adds the
        // encoded family bytes.
        case NO_ACTION:
          break;
        case DELETE_FAMILY:
          mput.addCFEntry(i.getFamilyId(), (ByteBuffer)null);
          break;
        case SET:
          mput.addCFEntry(i.getFamilyId(), i.getByteBuffer());
          break;
        default:
          // This branch fails only when assertions are enabled; otherwise the family is skipped.
          assert("Invalid Serialization access" == null);
      }
    }
    this.totalBufferedLen += mput.recordTotalBytes;
    this.bufferedPuts.add(mput);
  }

  /**
   * Buffers the doc-record, flush when the buffer size is over a given
   * threshold.
   * On receiving a null key and null record, this function is interpreted as a signal
   * to flush whatever is in the buffer.
   *
   * @param rowKey row key
   * @param record document
   * @throws IOException
   */
  @Override
  public void write(Value rowKey, Document record) throws IOException, InterruptedException, NullPointerException {
    open();
    if (rowKey == null && record == null) {
      // SIGNAL to flush
      this.flush();
      return;
    }
    else if (rowKey == null) {
      throw new NullPointerException("Row key cannot be null.");
    } else if (record == null) {
      throw new NullPointerException("Document cannot be null.");
    }

    if (this.prevKey != null) {
      int cmp = valueComparator.compareTo(prevKey, rowKey);

      // ignore the duplicate record with the same key
      if (cmp == 0) {
        LOG.warn("Ignoring duplicate key-record");
        return;
      }
      // Sorted order is not followed
      if (cmp > 0) {
        throw new IOException("Received unsorted key-value: prev " + this.prevKey.toString() + " cur " + rowKey.toString());
      }
    }
    // Same row-boundary handling as the mutation overload: a new key lets the buffer flush and
    // clears curKey.
    if (this.curKey != null && valueComparator.compareTo(this.curKey, rowKey) != 0) {
      this.potentiallyFlush();
    }
    if (this.curKey == null) {
      this.curKey = rowKey;
    }
    // In the case of no bulkload we just do put on the table directly instead of buffering
    if (!this.maprDbTable.getTableDescriptor().isBulkLoad()) {
        this.famInfo = RowcolCodec.encode(record, this.cfIdPathMap, false, true);
        EncodedBufFamIdInfo ebf = MapRDBTableImplHelper.getEncBufsAndFamilyIds(this.famInfo);
        MapRPut mput = MapRDBTableImplHelper.toMapRPut(IdCodec.encode(rowKey.getString()),
                                                          ebf.getFamilyIds(), ebf.getEncBuffers(), (byte) 0);

        try {
          this.maprDbTable.maprTable().put(mput);
        } catch (IOException e) {
          throw ExceptionHandler.handle(e, "Secondary index: Bulkload put fails");
        }
        return;
    }
    this.famInfo = RowcolCodec.encode(record, this.cfIdPathMap, true, true);

    assert(this.famInfo != null);

    MapRJSONPut mput = new MapRJSONPut(IdCodec.encodeAsBytes(this.curKey), this.famInfo.length);
    this.prevKey = this.curKey;
    for (SerializedFamilyInfo i : this.famInfo) {
       switch(i.getAction()) {
         case NO_ACTION:
             break;
         case DELETE_FAMILY:
             mput.addCFEntry(i.getFamilyId(), (ByteBuffer) null);
             break;
         case SET:
             mput.addCFEntry(i.getFamilyId(), i.getByteBuffer());
             break;
         default:
             assert("Invalid Serialization access" == null);
       }
    }
    this.totalBufferedLen += mput.recordTotalBytes;
    this.bufferedPuts.add(mput);

  }

  /**
   * The thresholds are checked only at row boundaries. Example: with 99 puts under 1 MiB (1 << 20
   * = 1048576 bytes), nothing is flushed. Per-row state is cleared whether or not a flush happens.
   */
  private void potentiallyFlush() throws IOException {
    if (this.bufferedPuts.size() >= PUTS_NUM_THRESHOLD ||
        this.totalBufferedLen >= PUTS_BYTES_THRESHOLD) {
      this.flush();
    }
    this.curKey = null;
    this.curRecord = null;
    this.curRecordEncoded = null;
    this.prevRecord = null;
  }

  private void flush() throws IOException {
    // No-op without an open bulk loader or when nothing is buffered, so repeated flush signals
    // cost nothing.
    if (this.bulkLoaderId == 0 || this.bufferedPuts.size() == 0) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("flushing " + this.bufferedPuts.size() + " records");
    }
    // The array keeps insertion order, which is ascending key order because of the checks in
    // write.
    MapRJSONPut[] mputs = this.bufferedPuts.toArray(new MapRJSONPut[bufferedPuts.size()]);
    this.maprDbTable.maprTable().bulkLoaderAppendEncoded(this.bulkLoaderId, mputs);
    // The buffer is cleared only after the append returns, so a failed append leaves the puts
    // buffered.
    this.bufferedPuts.clear();
    this.totalBufferedLen = 0;
  }

  /**
   * Flushes the buffered puts and closes the bulk loader
   * @param context not used
   * @throws IOException
   */
  @Override
  public void close(TaskAttemptContext context) throws IOException, InterruptedException {
    // Tables without bulkload have no bulk loader, so only the table's own writes are flushed.
    if (!this.maprDbTable.getTableDescriptor().isBulkLoad()) {
      this.maprDbTable.flush();
      return;
    }

    // No bulk loader was opened, so nothing is buffered to flush or close.
    if (this.bulkLoaderId == 0) {
      return;
    }
    // The bulk loader is closed even when the final flush fails.
    try {
      this.flush();
    } finally {
      this.maprDbTable.maprTable().bulkLoaderClose(this.bulkLoaderId);
      // Resetting the id lets a later write open a new bulk loader.
      this.bulkLoaderId = 0;
    }
  }
}
