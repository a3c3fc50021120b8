/*
 * Checks the per-thread Hive settings. Without a thread map each getter falls back to its default.
 * A HiveConf set on the thread supplies the sort type, rounding mode, dialect and decimal padding,
 * and clearing the thread restores the defaults. The test also checks the name lookups behind
 * those getters.
 */
package org.apache.hadoop.hive.common;

import static org.apache.hadoop.hive.common.ThreadLocalHiveConf.*;
import static org.apache.hadoop.hive.conf.HiveConf.ConfVars.*;
import static org.junit.Assert.*;

import java.math.RoundingMode;

import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants;
import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants.LinguisticSortType;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.After;
import org.junit.Test;

public class ThreadLocalHiveConfTest {
  /**
   * Clears the thread's settings after each test so they cannot reach the next test run on this
   * thread.
   */
  @After
  public void clean() {
    cleanCurrentThreadLocalConf();
  }

  @Test
  public void fallsBackWithoutAThreadMap() {
    assertEquals(LinguisticSortType.BINARY, getCurrentLinguisticSortType());
    assertEquals(RoundingMode.HALF_UP, getCurrentRoundingMode());
    assertEquals(Dialect.ORACLE, getCurrentServerDialect());
    assertFalse(getDecimalPadding());
    assertFalse(getDecimalTextPadding());
  }

  @Test
  public void takesTheSettingsOfAHiveConf() {
    setCurrentThreadLocalConf(new HiveConf());
    assertEquals(Dialect.ORACLE, getCurrentServerDialect());
    assertFalse(getDecimalPadding());

    HiveConf conf = new HiveConf();
    // Lowercase names are accepted: schinese_pinyin_m, round_down and td still resolve.
    conf.set(INCEPTOR_NLS_SORT.varname, "schinese_pinyin_m");
    conf.set(INCEPTOR_DEC_ROUNDING_MODE.varname, "round_down");
    conf.set(SQL_SERVER_DIALECT.varname, "td");
    conf.set(DECIMAL_TEXTFILE_PADDING_ZERO.varname, "TRUE");
    setCurrentThreadLocalConf(conf);
    assertEquals(LinguisticSortType.SCHINESE_PINYIN_M, getCurrentLinguisticSortType());
    assertEquals(RoundingMode.DOWN, getCurrentRoundingMode());
    // Displayed padding still has its default value, which follows the dialect: ORACLE gave false
    // above, TD gives true.
    assertTrue("padding follows a dialect other than ORACLE", getDecimalPadding());
    assertTrue(getDecimalTextPadding());

    // A single key can be overridden on the thread's current settings.
    setCurrentThreadLocalConf(DECIMAL_DISPLAYED_PADDING_ZERO.varname, "false");
    assertFalse(getDecimalPadding());
    cleanCurrentThreadLocalConf();
    assertEquals(LinguisticSortType.BINARY, getCurrentLinguisticSortType());
    // The global configuration still holds the ORACLE default after the thread settings were set
    // and cleared.
    assertEquals("ORACLE", GlobalHiveConf.get(SQL_SERVER_DIALECT.varname));
  }

  @Test
  public void lookupsRejectInvalidNames() {
    assertEquals(Dialect.DB2, Dialect.getValidDialect("db2"));
    assertEquals(RoundingMode.HALF_EVEN, RoundingModeType.getValidRoundingMode("round_half_even"));
    assertEquals(LinguisticSortType.BINARY_CI, LinguisticSortType.getValidLinguisticSortType("binary_ci"));
    assertEquals(TTLTypeEnum.PARTITIONS_FROZEN, TTLTypeEnum.getEnum("PARTITIONS_FROZEN"));
    // TTLTypeEnum.getEnum and isValidNLSSortName match names exactly, while the dialect, rounding
    // and sort-type lookups accept lowercase.
    assertNull(TTLTypeEnum.getEnum("partitions_frozen"));
    assertTrue(LinguisticSortConstants.isValidNLSSortName("BINARY_CI"));
    assertFalse(LinguisticSortConstants.isValidNLSSortName("binary_ci"));
    assertThrows(IllegalArgumentException.class, () -> Dialect.getValidDialect("MYSQL"));
    // Rounding modes are named with the ROUND_ prefix, so HALF_UP alone is rejected.
    assertThrows(IllegalArgumentException.class, () -> RoundingModeType.getValidRoundingMode("HALF_UP"));
    assertThrows(IllegalArgumentException.class,
        () -> LinguisticSortType.getValidLinguisticSortType("GERMAN"));
  }
}
