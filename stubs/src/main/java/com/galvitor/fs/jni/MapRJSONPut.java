// Stand-in for the client's MapRJSONPut: a put for a bulk loader that counts its bytes.
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

public class MapRJSONPut extends MapRPut {

  /** The bytes of the key and of every family buffer. */
  public long recordTotalBytes;

  public MapRJSONPut(byte[] key, int numFamilies) {
    super(key);
    recordTotalBytes = key.length;
  }

  public void addCFEntry(int familyId, ByteBuffer buf) {
    add(familyId, buf);
    recordTotalBytes += buf == null ? 0 : buf.remaining();
  }
}
