// Stand-in for the database client's RowcolCodec: documents as OJAI JSON with type tags, which keeps every value type.
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;

public class RowcolCodec {

  public static ByteBuffer encode(Document doc) {
    return ByteBuffer.wrap(Json.toJsonString(doc.asReader(), JsonOptions.WITH_TAGS).getBytes(StandardCharsets.UTF_8));
  }

  /** The store keeps one default family, which holds the whole document. */
  public static SerializedFamilyInfo[] encode(Document doc, Map<FieldPath, Integer> families, boolean bulkLoad,
      boolean withId) {
    ByteBuffer buf = encode(doc);
    return families.values().stream().map(id -> new SerializedFamilyInfo(id, SerializedFamilyInfo.Action.SET, buf))
        .toArray(SerializedFamilyInfo[]::new);
  }

  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> families, Map<FieldPath, Integer> familyMap,
      Map<Integer, String> nameMap, Object projection, boolean withId, boolean b2, boolean b3, boolean b4,
      Object o1, Object o2) {
    return decode(families);
  }

  /** One document with the fields of every family. */
  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> families) {
    DBDocumentImpl doc = new DBDocumentImpl();
    for (ByteBuffer buf : families.values()) {
      decode(buf, doc);
    }
    return doc;
  }

  static DBDocumentImpl decode(ByteBuffer buf, DBDocumentImpl doc) {
    byte[] json = new byte[buf.remaining()];
    buf.duplicate().get(json);
    for (Map.Entry<String, Value> e : Json.newDocument(new String(json, StandardCharsets.UTF_8))) {
      doc.set(new FieldPath(new FieldSegment.NameSegment(e.getKey(), null, false)), e.getValue());
    }
    return doc;
  }
}
