// Stand-in for the database client's ConditionImpl: rowkey ranges only; the other builders throw.
package com.galvitor.db.impl;

import com.galvitor.db.impl.ConditionNode.RowkeyRange;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class ConditionImpl implements QueryCondition {

  private final List<RowkeyRange> ranges;

  public ConditionImpl(List<RowkeyRange> ranges) {
    this.ranges = ranges;
  }

  public List<RowkeyRange> getRowkeyRanges() {
    return ranges;
  }

  /** The bytes that parseFrom reads: the range count, then each start and stop row after its length. */
  public byte[] serialize() {
    int size = 4;
    for (RowkeyRange r : ranges) {
      size += 8 + r.getStartRow().length + r.getStopRow().length;
    }
    ByteBuffer b = ByteBuffer.allocate(size).putInt(ranges.size());
    for (RowkeyRange r : ranges) {
      b.putInt(r.getStartRow().length).put(r.getStartRow()).putInt(r.getStopRow().length).put(r.getStopRow());
    }
    return b.array();
  }

  public static ConditionImpl parseFrom(ByteBuffer b) {
    List<RowkeyRange> ranges = new ArrayList<>();
    for (int i = b.getInt(); i > 0; i--) {
      ranges.add(new RowkeyRange(read(b), read(b)));
    }
    return new ConditionImpl(ranges);
  }

  private static byte[] read(ByteBuffer b) {
    byte[] row = new byte[b.getInt()];
    b.get(row);
    return row;
  }

  public ConditionImpl build() {
    return this;
  }

  private static UnsupportedOperationException no() {
    return new UnsupportedOperationException("Only rowkey ranges are supported");
  }

  public ConditionImpl and() { throw no(); }
  public ConditionImpl or() { throw no(); }
  public ConditionImpl elementAnd(String a) { throw no(); }
  public ConditionImpl elementAnd(FieldPath a) { throw no(); }
  public ConditionImpl close() { throw no(); }
  public ConditionImpl condition(QueryCondition a) { throw no(); }
  public ConditionImpl exists(String a) { throw no(); }
  public ConditionImpl exists(FieldPath a) { throw no(); }
  public ConditionImpl notExists(String a) { throw no(); }
  public ConditionImpl notExists(FieldPath a) { throw no(); }
  public ConditionImpl in(String a, List<? extends Object> b) { throw no(); }
  public ConditionImpl in(FieldPath a, List<? extends Object> b) { throw no(); }
  public ConditionImpl notIn(String a, List<? extends Object> b) { throw no(); }
  public ConditionImpl notIn(FieldPath a, List<? extends Object> b) { throw no(); }
  public ConditionImpl typeOf(String a, Value.Type b) { throw no(); }
  public ConditionImpl typeOf(FieldPath a, Value.Type b) { throw no(); }
  public ConditionImpl notTypeOf(String a, Value.Type b) { throw no(); }
  public ConditionImpl notTypeOf(FieldPath a, Value.Type b) { throw no(); }
  public ConditionImpl matches(String a, String b) { throw no(); }
  public ConditionImpl matches(FieldPath a, String b) { throw no(); }
  public ConditionImpl notMatches(String a, String b) { throw no(); }
  public ConditionImpl notMatches(FieldPath a, String b) { throw no(); }
  public ConditionImpl like(String a, String b) { throw no(); }
  public ConditionImpl like(FieldPath a, String b) { throw no(); }
  public ConditionImpl like(String a, String b, Character c) { throw no(); }
  public ConditionImpl like(FieldPath a, String b, Character c) { throw no(); }
  public ConditionImpl notLike(String a, String b) { throw no(); }
  public ConditionImpl notLike(FieldPath a, String b) { throw no(); }
  public ConditionImpl notLike(String a, String b, Character c) { throw no(); }
  public ConditionImpl notLike(FieldPath a, String b, Character c) { throw no(); }
  public ConditionImpl is(String a, Op b, boolean c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, boolean c) { throw no(); }
  public ConditionImpl is(String a, Op b, String c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, String c) { throw no(); }
  public ConditionImpl is(String a, Op b, byte c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, byte c) { throw no(); }
  public ConditionImpl is(String a, Op b, short c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, short c) { throw no(); }
  public ConditionImpl is(String a, Op b, int c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, int c) { throw no(); }
  public ConditionImpl is(String a, Op b, long c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, long c) { throw no(); }
  public ConditionImpl is(String a, Op b, float c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, float c) { throw no(); }
  public ConditionImpl is(String a, Op b, double c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, double c) { throw no(); }
  public ConditionImpl is(String a, Op b, BigDecimal c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, BigDecimal c) { throw no(); }
  public ConditionImpl is(String a, Op b, ODate c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, ODate c) { throw no(); }
  public ConditionImpl is(String a, Op b, OTime c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, OTime c) { throw no(); }
  public ConditionImpl is(String a, Op b, OTimestamp c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, OTimestamp c) { throw no(); }
  public ConditionImpl is(String a, Op b, OInterval c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, OInterval c) { throw no(); }
  public ConditionImpl is(String a, Op b, ByteBuffer c) { throw no(); }
  public ConditionImpl is(FieldPath a, Op b, ByteBuffer c) { throw no(); }
  public ConditionImpl equals(String a, Map<String, ? extends Object> b) { throw no(); }
  public ConditionImpl equals(FieldPath a, Map<String, ? extends Object> b) { throw no(); }
  public ConditionImpl equals(String a, List<? extends Object> b) { throw no(); }
  public ConditionImpl equals(FieldPath a, List<? extends Object> b) { throw no(); }
  public ConditionImpl notEquals(String a, Map<String, ? extends Object> b) { throw no(); }
  public ConditionImpl notEquals(FieldPath a, Map<String, ? extends Object> b) { throw no(); }
  public ConditionImpl notEquals(String a, List<? extends Object> b) { throw no(); }
  public ConditionImpl notEquals(FieldPath a, List<? extends Object> b) { throw no(); }
  public ConditionImpl sizeOf(String a, Op b, long c) { throw no(); }
  public ConditionImpl sizeOf(FieldPath a, Op b, long c) { throw no(); }
}
