// Stand-in for the database client's EncodedBufFamIdInfo: family ids with their encoded buffers.
package com.galvitor.db.impl;

import java.nio.ByteBuffer;

public class EncodedBufFamIdInfo {

  private final int[] familyIds;
  private final ByteBuffer[] encBuffers;

  public EncodedBufFamIdInfo(int[] familyIds, ByteBuffer[] encBuffers) {
    this.familyIds = familyIds;
    this.encBuffers = encBuffers;
  }

  public int[] getFamilyIds() {
    return familyIds;
  }

  public ByteBuffer[] getEncBuffers() {
    return encBuffers;
  }
}
