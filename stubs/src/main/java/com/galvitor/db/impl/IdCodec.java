// Stand-in for the database client's IdCodec: ids to order-preserving row keys and back.
package com.galvitor.db.impl;

import com.galvitor.db.rowcol.KeyValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;

/** A string id is its UTF-8 bytes; a binary id is a 0 byte and then its bytes. */
public class IdCodec {

  public static ByteBuffer encode(String id) {
    return ByteBuffer.wrap(id.getBytes(StandardCharsets.UTF_8));
  }

  public static ByteBuffer encode(Value id) {
    return ByteBuffer.wrap(encodeAsBytes(id));
  }

  public static byte[] encodeAsBytes(Value id) {
    if (id.getType() == Value.Type.STRING) {
      return id.getString().getBytes(StandardCharsets.UTF_8);
    }
    ByteBuffer bin = id.getBinary().duplicate();
    byte[] key = new byte[bin.remaining() + 1];
    bin.get(key, 1, key.length - 1);
    return key;
  }

  public static KeyValue decode(ByteBuffer key) {
    ByteBuffer b = key.duplicate();
    if (b.hasRemaining() && b.get(b.position()) == 0) {
      b.get();
      return new KeyValue(JsonValueBuilder.initFrom(b.slice()));
    }
    byte[] s = new byte[b.remaining()];
    b.get(s);
    return new KeyValue(JsonValueBuilder.initFrom(new String(s, StandardCharsets.UTF_8)));
  }
}
