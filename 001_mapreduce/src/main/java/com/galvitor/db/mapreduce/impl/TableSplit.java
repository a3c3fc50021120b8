/*
 * Hadoop input split that names a table, a key condition, preferred hosts and a size. write and
 * readFields must keep the same field order, so a split sent to a task reads back intact.
 */
package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.impl.ConditionImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.ojai.store.QueryCondition;

/**
 * The rows of one table within a condition's key ranges. The condition is written as the bytes
 * that ConditionImpl.parseFrom reads.
 */
public class TableSplit extends InputSplit implements Writable {

  private String table;
  private ConditionImpl cond;
  private String[] locations;
  private long length;

  public TableSplit() {
  }

  public TableSplit(String table, ConditionImpl cond, String[] locations, long length) {
    this.table = table;
    this.cond = cond;
    this.locations = locations;
    this.length = length;
  }

  public QueryCondition getCondition() {
    return cond;
  }

  @Override
  public long getLength() {
    return length;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, table);
    byte[] c = cond.serialize();
    // The four-byte length comes first, so readFields knows how many condition bytes to read
    // before the locations.
    out.writeInt(c.length);
    out.write(c);
    WritableUtils.writeStringArray(out, locations);
    // Carried along so that getLength on the task side returns the same estimate as at submission.
    out.writeLong(length);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    table = Text.readString(in);
    byte[] c = new byte[in.readInt()];
    in.readFully(c);
    // The condition is rebuilt by parsing exactly the bytes that write produced.
    cond = ConditionImpl.parseFrom(ByteBuffer.wrap(c));
    locations = WritableUtils.readStringArray(in);
    length = in.readLong();
  }
}
