// Stand-in for the database client's ConditionNode: only its rowkey range.
package com.galvitor.db.impl;

import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

public class ConditionNode {

  /** Rows from startRow (included) to stopRow (left out); an empty stopRow has no end. */
  public static class RowkeyRange {
    private final byte[] startRow;
    private final byte[] stopRow;

    public RowkeyRange(byte[] startRow, byte[] stopRow) {
      this.startRow = startRow;
      this.stopRow = stopRow;
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public byte[] getStopRow() {
      return stopRow;
    }

    /** The rows in both ranges, or null when there are none. */
    public RowkeyRange intersect(RowkeyRange o) {
      byte[] start = Bytes.compareTo(startRow, o.startRow) >= 0 ? startRow : o.startRow;
      byte[] stop = stopRow.length == 0 || o.stopRow.length > 0 && Bytes.compareTo(o.stopRow, stopRow) < 0
          ? o.stopRow : stopRow;
      return stop.length > 0 && Bytes.compareTo(start, stop) >= 0 ? null : new RowkeyRange(start, stop);
    }

    @Override
    public String toString() {
      return "[" + Bytes.toStringBinary(startRow) + ", " + Bytes.toStringBinary(stopRow) + ")";
    }
  }
}
