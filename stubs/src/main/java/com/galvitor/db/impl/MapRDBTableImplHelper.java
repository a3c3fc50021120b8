// Stand-in for the database client's MapRDBTableImplHelper: encoded families to puts.
package com.galvitor.db.impl;

import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.db.rowcol.SerializedFamilyInfo.Action;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MapRDBTableImplHelper {

  /** Puts the families under the key, through the table's write buffer when it has one. */
  public static void insertOrReplace(MapRDBTableImpl table, ByteBuffer key, SerializedFamilyInfo[] fams) {
    table.put(toMapRPut(key, fams));
  }

  static MapRPut toMapRPut(ByteBuffer key, SerializedFamilyInfo[] fams) {
    EncodedBufFamIdInfo e = getEncBufsAndFamilyIds(fams);
    return toMapRPut(key, e.getFamilyIds(), e.getEncBuffers(), (byte) 0);
  }

  /** Families to set keep their buffer, families to delete get null, the others are left out. */
  public static EncodedBufFamIdInfo getEncBufsAndFamilyIds(SerializedFamilyInfo[] fams) {
    SerializedFamilyInfo[] f = Arrays.stream(fams).filter(i -> i.getAction() != Action.NO_ACTION)
        .toArray(SerializedFamilyInfo[]::new);
    return new EncodedBufFamIdInfo(Arrays.stream(f).mapToInt(SerializedFamilyInfo::getFamilyId).toArray(),
        Arrays.stream(f).map(i -> i.getAction() == Action.SET ? i.getByteBuffer() : null).toArray(ByteBuffer[]::new));
  }

  public static MapRPut toMapRPut(ByteBuffer key, int[] familyIds, ByteBuffer[] bufs, byte type) {
    MapRPut put = new MapRPut(Bytes.getBytes(key));
    for (int i = 0; i < familyIds.length; i++) {
      put.add(familyIds[i], bufs[i]);
    }
    return put;
  }
}
