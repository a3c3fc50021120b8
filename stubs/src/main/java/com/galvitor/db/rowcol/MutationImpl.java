// Stand-in for the database client's MutationImpl: records OJAI mutation ops and applies them to a row.
package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Values;

import static org.ojai.store.MutationOp.Type.DELETE;
import static org.ojai.store.MutationOp.Type.INCREMENT;
import static org.ojai.store.MutationOp.Type.SET;
import static org.ojai.store.MutationOp.Type.SET_OR_REPLACE;

/** Append and merge are not supported. */
public class MutationImpl implements DocumentMutation {

  private final List<MutationOp> ops = new ArrayList<>();

  private MutationImpl op(MutationOp.Type type, Object path, Object value) {
    MutationOp op = new MutationOp();
    op.setType(type);
    op.setFieldPath(path instanceof FieldPath ? (FieldPath) path : FieldPath.parseFrom((String) path));
    op.setOpValue(JsonValueBuilder.initFromObject(value));
    ops.add(op);
    return this;
  }

  @Override
  public Iterator<MutationOp> iterator() {
    return ops.iterator();
  }

  @Override
  public MutationImpl empty() {
    ops.clear();
    return this;
  }

  /** True when an op's result depends on the stored row: all but setOrReplace and delete. */
  public boolean needsReadOnServer() {
    return ops.stream().anyMatch(o -> o.getType() != SET_OR_REPLACE && o.getType() != DELETE);
  }

  /** The families of the document that this mutation builds from an empty row. */
  public SerializedFamilyInfo[] rowcolSerialize(Map<FieldPath, Integer> idPathMap, boolean bulkLoad) {
    DBDocumentImpl doc = new DBDocumentImpl();
    apply(doc);
    return RowcolCodec.encode(doc, idPathMap, bulkLoad, false);
  }

  /** Applies the ops in order; set fails on a field of another type. */
  public void apply(Document row) {
    for (MutationOp o : ops) {
      FieldPath p = o.getFieldPath();
      Value v = o.getOpValue();
      Value old = row.getValue(p);
      if (o.getType() == DELETE) {
        row.delete(p);
      } else if (o.getType() == INCREMENT && old != null) {
        row.set(p, add(old, v));
      } else if (o.getType() == SET && old != null && old.getType() != v.getType()) {
        throw new TypeException("Cannot set " + p + " of type " + old.getType() + " to " + v.getType());
      } else {
        row.set(p, v);
      }
    }
  }

  /** The sum, of the stored value's type. */
  private static Value add(Value a, Value b) {
    Number x = Values.asNumber(a);
    Number y = Values.asNumber(b);
    switch (a.getType()) {
      case BYTE: return JsonValueBuilder.initFrom((byte) (x.byteValue() + y.byteValue()));
      case SHORT: return JsonValueBuilder.initFrom((short) (x.shortValue() + y.shortValue()));
      case INT: return JsonValueBuilder.initFrom(x.intValue() + y.intValue());
      case LONG: return JsonValueBuilder.initFrom(x.longValue() + y.longValue());
      case FLOAT: return JsonValueBuilder.initFrom(x.floatValue() + y.floatValue());
      case DECIMAL: return JsonValueBuilder.initFrom(Values.asDecimal(a).add(Values.asDecimal(b)));
      default: return JsonValueBuilder.initFrom(x.doubleValue() + y.doubleValue());
    }
  }

  public MutationImpl setNull(String p) { return op(SET, p, null); }
  public MutationImpl setNull(FieldPath p) { return op(SET, p, null); }
  public MutationImpl set(String p, Value v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, Value v) { return op(SET, p, v); }
  public MutationImpl set(String p, boolean v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, boolean v) { return op(SET, p, v); }
  public MutationImpl set(String p, byte v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, byte v) { return op(SET, p, v); }
  public MutationImpl set(String p, short v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, short v) { return op(SET, p, v); }
  public MutationImpl set(String p, int v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, int v) { return op(SET, p, v); }
  public MutationImpl set(String p, long v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, long v) { return op(SET, p, v); }
  public MutationImpl set(String p, float v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, float v) { return op(SET, p, v); }
  public MutationImpl set(String p, double v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, double v) { return op(SET, p, v); }
  public MutationImpl set(String p, String v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, String v) { return op(SET, p, v); }
  public MutationImpl set(String p, BigDecimal v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, BigDecimal v) { return op(SET, p, v); }
  public MutationImpl set(String p, ODate v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, ODate v) { return op(SET, p, v); }
  public MutationImpl set(String p, OTime v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, OTime v) { return op(SET, p, v); }
  public MutationImpl set(String p, OTimestamp v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, OTimestamp v) { return op(SET, p, v); }
  public MutationImpl set(String p, OInterval v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, OInterval v) { return op(SET, p, v); }
  public MutationImpl set(String p, ByteBuffer v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, ByteBuffer v) { return op(SET, p, v); }
  public MutationImpl set(String p, List<? extends Object> v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, List<? extends Object> v) { return op(SET, p, v); }
  public MutationImpl set(String p, Map<String, ? extends Object> v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, Map<String, ? extends Object> v) { return op(SET, p, v); }
  public MutationImpl set(String p, Document v) { return op(SET, p, v); }
  public MutationImpl set(FieldPath p, Document v) { return op(SET, p, v); }
  public MutationImpl setOrReplaceNull(String p) { return op(SET_OR_REPLACE, p, null); }
  public MutationImpl setOrReplaceNull(FieldPath p) { return op(SET_OR_REPLACE, p, null); }
  public MutationImpl setOrReplace(String p, Value v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, Value v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, boolean v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, boolean v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, byte v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, byte v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, short v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, short v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, int v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, int v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, long v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, long v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, float v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, float v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, double v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, double v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, String v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, String v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, BigDecimal v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, BigDecimal v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, ODate v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, ODate v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, OTime v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, OTime v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, OTimestamp v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, OTimestamp v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, OInterval v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, OInterval v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, ByteBuffer v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, ByteBuffer v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, List<? extends Object> v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, List<? extends Object> v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, Map<String, ? extends Object> v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, Map<String, ? extends Object> v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(String p, Document v) { return op(SET_OR_REPLACE, p, v); }
  public MutationImpl setOrReplace(FieldPath p, Document v) { return op(SET_OR_REPLACE, p, v); }
  /**
   * Every append form throws here, while the client's class records an append as one more mutation
   * op, like set and increment.
   */
  public MutationImpl append(String p, List<? extends Object> v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(FieldPath p, List<? extends Object> v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(String p, String v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(FieldPath p, String v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(String p, byte[] v, int c, int d) { throw new UnsupportedOperationException(); }
  public MutationImpl append(FieldPath p, byte[] v, int c, int d) { throw new UnsupportedOperationException(); }
  public MutationImpl append(String p, byte[] v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(FieldPath p, byte[] v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(String p, ByteBuffer v) { throw new UnsupportedOperationException(); }
  public MutationImpl append(FieldPath p, ByteBuffer v) { throw new UnsupportedOperationException(); }
  /**
   * Every merge form throws here too, while the client's class records a merge of the given
   * document or map into the field as a mutation op.
   */
  public MutationImpl merge(String p, Document v) { throw new UnsupportedOperationException(); }
  public MutationImpl merge(FieldPath p, Document v) { throw new UnsupportedOperationException(); }
  public MutationImpl merge(String p, Map<String, Object> v) { throw new UnsupportedOperationException(); }
  public MutationImpl merge(FieldPath p, Map<String, Object> v) { throw new UnsupportedOperationException(); }
  public MutationImpl increment(FieldPath p, byte v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, byte v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, short v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, short v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, int v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, int v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, long v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, long v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, float v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, float v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, double v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, double v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(String p, BigDecimal v) { return op(INCREMENT, p, v); }
  public MutationImpl increment(FieldPath p, BigDecimal v) { return op(INCREMENT, p, v); }
  public MutationImpl decrement(FieldPath p, byte v) { return increment(p, (byte) -v); }
  public MutationImpl decrement(String p, byte v) { return increment(p, (byte) -v); }
  public MutationImpl decrement(FieldPath p, short v) { return increment(p, (short) -v); }
  public MutationImpl decrement(String p, short v) { return increment(p, (short) -v); }
  public MutationImpl decrement(String p, int v) { return increment(p, -v); }
  public MutationImpl decrement(FieldPath p, int v) { return increment(p, -v); }
  public MutationImpl decrement(FieldPath p, long v) { return increment(p, -v); }
  public MutationImpl decrement(String p, long v) { return increment(p, -v); }
  public MutationImpl decrement(String p, float v) { return increment(p, -v); }
  public MutationImpl decrement(FieldPath p, float v) { return increment(p, -v); }
  public MutationImpl decrement(String p, double v) { return increment(p, -v); }
  public MutationImpl decrement(FieldPath p, double v) { return increment(p, -v); }
  public MutationImpl decrement(String p, BigDecimal v) { return increment(p, v.negate()); }
  public MutationImpl decrement(FieldPath p, BigDecimal v) { return increment(p, v.negate()); }
  public MutationImpl delete(String p) { return op(DELETE, p, null); }
  public MutationImpl delete(FieldPath p) { return op(DELETE, p, null); }
}
