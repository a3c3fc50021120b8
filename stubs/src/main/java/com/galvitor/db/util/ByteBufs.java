// Stand-in for the database client's ByteBufs helper.
package com.galvitor.db.util;

import java.nio.ByteBuffer;

public class ByteBufs {

  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }
}
