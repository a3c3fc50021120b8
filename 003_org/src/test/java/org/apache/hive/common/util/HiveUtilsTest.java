/*
 * Tests static helpers for stargate table paths and partition names, the Hive-to-JDBC type mapping
 * and column precision, the per-operation support flags of StorageDDLSupportedOperation, and the
 * cipher exclusion lists of both HiveCipherSuiteConstants classes. Each test calls the helpers
 * with fixed inputs and asserts their results, and no state is shared between the tests.
 */
package org.apache.hive.common.util;

import static org.apache.hive.common.util.HiveStargateUtils.*;
import static org.apache.hive.common.util.HiveTypeUtils.*;
import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.tableattributes.StorageDDLOperationType;
import org.apache.hadoop.hive.common.tableattributes.StorageDDLSupportedOperation;
import org.junit.Test;

public class HiveUtilsTest {
  @Test
  public void stargatePaths() {
    // The route is the text between '@' and the ".stargate" suffix, and a name without '@' has
    // none.
    assertEquals("router1", getStargateRoute("db.t@router1.stargate"));
    assertNull(getStargateRoute("db.t"));
    assertTrue(isStargateTableLocation("t@r.stargate"));
    // A ".stargate" suffix alone is not enough, because the location also needs the '@' part.
    assertFalse(isStargateTableLocation("t.stargate"));
    assertTrue(isSGPartitionLocationValid(getStargatePathStr("r", "t")));
    assertFalse(isSGPartitionLocationValid("hdfs://r/t"));
    List<String> cols = Arrays.asList("a", "b");
    List<String> vals = Arrays.asList("1", null);
    // Column b has a null value, so it takes the default "DEF". The stargate form writes '=' and
    // '/' as '_', giving p_1_a_1_b_DEF, while getPartitionName keeps the p=1/a=1/b=DEF form.
    assertEquals("p_1_a_1_b_DEF", getPartitionStrForStargatePath("p=1/", cols, vals, "DEF"));
    assertEquals("p=1/a=1/b=DEF", getPartitionName("p=1/", cols, vals, "DEF"));
    // The flag's value is matched without regard to case, and a null map counts as disabled.
    assertTrue(isStargateBatchPartitionEnabled(Collections.singletonMap("stargate.batchpartition.enabled", "TRUE")));
    assertFalse(isStargateBatchPartitionEnabled(null));
  }

  @Test
  public void sqlTypes() {
    // Type names are matched without regard to case, and parameters such as (10) or (10,2) are
    // ignored, so varchar2(10) maps the same way as STRING.
    assertEquals(Types.VARCHAR, hiveTypeToSqlType("STRING"));
    assertEquals(Types.VARCHAR, hiveTypeToSqlType("varchar2(10)"));
    assertEquals(Types.CHAR, hiveTypeToSqlType("char(3)"));
    assertEquals(Types.DECIMAL, hiveTypeToSqlType("decimal(10,2)"));
    assertEquals(Types.DECIMAL, hiveTypeToSqlType("DECIMAL(10,2)"));
    // A map type maps to JAVA_OBJECT, while uniontype falls through to Types.NULL.
    assertEquals(Types.JAVA_OBJECT, hiveTypeToSqlType("map<int,string>"));
    assertEquals(Types.NULL, hiveTypeToSqlType("uniontype<int>"));
    // Precision per JDBC type: 29 for TIMESTAMP, Integer.MAX_VALUE for VARCHAR, and -1 for a type
    // with no entry, such as OTHER.
    assertEquals(29, columnPrecision(Types.TIMESTAMP));
    assertEquals(Integer.MAX_VALUE, columnPrecision(Types.VARCHAR));
    assertEquals(-1, columnPrecision(Types.OTHER));
  }

  @Test
  public void storageOperationsAreSupportedUntilMarked() {
    // A fresh instance reports operations as supported, and putNotSupportOperation turns off only
    // the operation it is given.
    StorageDDLSupportedOperation operations = new StorageDDLSupportedOperation();
    assertTrue(operations.isSupportFor(StorageDDLOperationType.DROP_TABLE));
    operations.putNotSupportOperation(StorageDDLOperationType.DROP_TABLE);
    assertFalse(operations.isSupportFor(StorageDDLOperationType.DROP_TABLE));
    assertTrue(operations.isSupportFor(StorageDDLOperationType.CREATE_TABLE));
  }

  @Test
  public void cipherExclusionListsTakeExtraCiphers() {
    // Passing false skips the default resources, so only the key set below is in the
    // configuration.
    Configuration conf = new Configuration(false);
    // The entries are separated by a comma and a space, and the exact "TLS_B" asserted at the end
    // shows that they are expected to be trimmed.
    conf.set("hadoop.exclude.ciphers.ext", "TLS_A, TLS_B");
    String[][] lists = {new org.apache.hive.http.security.HiveCipherSuiteConstants().getMsMutableArray(conf),
        new com.huawei.hadoop.hive.security.HiveCipherSuiteConstants().getMsMutableArray(conf)};
    for (String[] list : lists) {
      // 22 is the 20 built-in ciphers, as the null-configuration case shows, plus the two extra
      // ones, which come after the built-in list.
      assertEquals(22, list.length);
      assertEquals("SSL_RSA_EXPORT_WITH_RC4_40_MD5", list[0]);
      assertEquals("TLS_B", list[21]);
    }
    // A null configuration is expected to give only the built-in list, without failing.
    assertEquals(20, new org.apache.hive.http.security.HiveCipherSuiteConstants().getMsMutableArray(null).length);
  }
}
