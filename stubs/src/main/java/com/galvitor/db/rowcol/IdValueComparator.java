// Stand-in for the database client's IdValueComparator: orders ids by their IdCodec bytes.
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;

import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.WritableComparator;
import org.ojai.Value;

public class IdValueComparator implements RawComparator<Value> {

  /** Compares ValueSerialization records: a 4-byte length, then the IdCodec bytes. */
  @Override
  public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
    return WritableComparator.compareBytes(b1, s1 + 4, l1 - 4, b2, s2 + 4, l2 - 4);
  }

  @Override
  public int compare(Value a, Value b) {
    return compareTo(a, b);
  }

  public int compareTo(Value a, Value b) {
    byte[] x = IdCodec.encodeAsBytes(a);
    byte[] y = IdCodec.encodeAsBytes(b);
    return WritableComparator.compareBytes(x, 0, x.length, y, 0, y.length);
  }
}
