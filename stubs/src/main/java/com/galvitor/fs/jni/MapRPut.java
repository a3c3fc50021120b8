// Stand-in for the client's MapRPut: a row key with the families to set (a buffer) or delete (null).
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MapRPut {

  public final byte[] key;
  public final List<Integer> familyIds = new ArrayList<>();
  public final List<ByteBuffer> bufs = new ArrayList<>();

  public MapRPut(byte[] key) {
    this.key = key;
  }

  public void add(int familyId, ByteBuffer buf) {
    familyIds.add(familyId);
    bufs.add(buf);
  }
}
