/*
 * Round-trips ids and documents through the three Hadoop serializations and checks that values and
 * their exact types come back. It also checks that a negative length, or a record cut short,
 * raises an error instead of yielding a bad record.
 */
package com.galvitor.db.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;

public class SerializationTest {

  /**
   * Serializes one record, then reads it back through Trickle, so a deserializer that expects one
   * read to fill its buffer fails here; deserialize(null) makes it build a new object.
   */
  private static <T> T roundTrip(Serialization<T> s, Class<T> c, T record) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Serializer<T> ser = s.getSerializer(c);
    ser.open(out);
    ser.serialize(record);
    ser.close();
    Deserializer<T> de = s.getDeserializer(c);
    de.open(new Trickle(out.toByteArray()));
    return de.deserialize(null);
  }

  /** Hands over at most one byte per read, as a buffered or network stream may. */
  private static class Trickle extends ByteArrayInputStream {
    Trickle(byte[] bytes) {
      super(bytes);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
      // Caps each bulk read at one byte; the single-byte read() is left as is.
      return super.read(b, off, Math.min(len, 1));
    }
  }

  @Test
  public void idsAndDocumentsKeepTheirValuesAndTypes() throws Exception {
    Value s = roundTrip(new ValueSerialization(), Value.class, Jobs.id("k1"));
    assertEquals(KeyValue.class, s.getClass());
    assertEquals("k1", s.getString());
    ByteBuffer bin = ByteBuffer.wrap(new byte[] {0, 7, -1});
    // Binary ids holding 0 and negative bytes must come back byte for byte.
    assertEquals(bin, roundTrip(new ValueSerialization(), Value.class, new KeyValue(JsonValueBuilder.initFrom(bin))).getBinary());

    Document doc = new DBDocumentImpl().setId("k1").set("b", (byte) 1).set("s", (short) 2).set("i", 3).set("l", 4L)
        .set("f", 5.5f).set("d", 6.5).set("dec", new BigDecimal("7.25")).set("bin", bin)
        .set("m.list", List.of(1, "x", Map.of("q", (short) 3)));
    // Both document serializations must keep each number's own type, so a byte field must not come
    // back as an int, down to the map nested inside a list.
    for (Serialization<Document> ser : List.of(new DocumentSerialization(), new DBDocumentSerialization())) {
      Document back = roundTrip(ser, Document.class, doc);
      assertEquals(doc, back);
      for (String path : new String[] {"b", "s", "i", "l", "f", "d", "dec", "bin", "m.list[2].q"}) {
        assertEquals(doc.getValue(path).getType(), back.getValue(path).getType());
      }
    }
  }

  @Test
  public void aNegativeLengthOrATruncatedRecordIsRejected() throws Exception {
    for (Serialization<?> s : List.of(new ValueSerialization(), new DocumentSerialization(), new DBDocumentSerialization())) {
      Deserializer<?> de = s.getDeserializer(null);
      // Read as a big-endian four-byte length, these bytes give -1; the next input claims 9 bytes
      // but holds only 2. The same deserializer is reopened for each input.
      de.open(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1}));
      assertThrows(IllegalArgumentException.class, () -> de.deserialize(null));
      de.open(new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 1, 0}));
      assertThrows(EOFException.class, () -> de.deserialize(null));
    }
  }
}
