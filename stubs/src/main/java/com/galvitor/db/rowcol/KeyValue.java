// Stand-in for the database client's KeyValue: a document id as a Value, the map output key type.
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class KeyValue implements Value {

  private Value v;

  /** For the shuffle, which makes a key before reading one. */
  public KeyValue() {
  }

  public KeyValue(Value v) {
    this.v = v;
  }

  public Type getType() { return v.getType(); }
  public byte getByte() { return v.getByte(); }
  public short getShort() { return v.getShort(); }
  public int getInt() { return v.getInt(); }
  public long getLong() { return v.getLong(); }
  public float getFloat() { return v.getFloat(); }
  public double getDouble() { return v.getDouble(); }
  public BigDecimal getDecimal() { return v.getDecimal(); }
  public boolean getBoolean() { return v.getBoolean(); }
  public String getString() { return v.getString(); }
  public OTimestamp getTimestamp() { return v.getTimestamp(); }
  public long getTimestampAsLong() { return v.getTimestampAsLong(); }
  public ODate getDate() { return v.getDate(); }
  public int getDateAsInt() { return v.getDateAsInt(); }
  public OTime getTime() { return v.getTime(); }
  public int getTimeAsInt() { return v.getTimeAsInt(); }
  public OInterval getInterval() { return v.getInterval(); }
  public long getIntervalAsLong() { return v.getIntervalAsLong(); }
  public ByteBuffer getBinary() { return v.getBinary(); }
  public Map<String, Object> getMap() { return v.getMap(); }
  public List<Object> getList() { return v.getList(); }
  public Object getObject() { return v.getObject(); }
  public DocumentReader asReader() { return v.asReader(); }

  /** Equal ids have equal IdCodec bytes, the order IdValueComparator uses; the partitioner hashes them. */
  @Override
  public boolean equals(Object o) {
    return o instanceof KeyValue && Arrays.equals(IdCodec.encodeAsBytes(this), IdCodec.encodeAsBytes((KeyValue) o));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(IdCodec.encodeAsBytes(this));
  }

  @Override
  public String toString() {
    return v.toString();
  }
}
