// Stand-in for the database client's SerializedFamilyInfo: one column family's encoded bytes.
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

public class SerializedFamilyInfo {

  public enum Action { NO_ACTION, SET, DELETE_FAMILY }

  private final int familyId;
  private final Action action;
  private final ByteBuffer buf;

  public SerializedFamilyInfo(int familyId, Action action, ByteBuffer buf) {
    this.familyId = familyId;
    this.action = action;
    this.buf = buf;
  }

  public int getFamilyId() {
    return familyId;
  }

  public Action getAction() {
    return action;
  }

  public ByteBuffer getByteBuffer() {
    return buf;
  }
}
