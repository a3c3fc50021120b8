/*
 * Checks the HiveVarchar2 rules. ORACLE compares values as they are and turns an empty string into
 * null, while DB2 and TD ignore trailing blanks and keep empty strings. A sort type, given per
 * value or through the thread's settings, can make comparison ignore case, and an unknown dialect
 * throws on comparison.
 */
package org.apache.hadoop.hive.common.type;

import static org.apache.hadoop.hive.common.globalization.LinguisticSortConstants.LinguisticSortType.*;
import static org.apache.hadoop.hive.common.type.HiveVarchar2.createInstance;
import static org.junit.Assert.*;

import com.ibm.icu.text.Collator;

import org.apache.hadoop.hive.common.Dialect;
import org.apache.hadoop.hive.common.ThreadLocalHiveConf;
import org.apache.hadoop.hive.common.globalization.CollatorFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.Test;

public class HiveVarchar2Test {
  @Test
  public void collatorPerSortType() {
    // BINARY needs no collator; each other sort type gets one collator, reused on later calls.
    assertNull(CollatorFactory.getOrCreateCollator(BINARY));
    Collator ci = CollatorFactory.getOrCreateCollator(BINARY_CI);
    assertSame(ci, CollatorFactory.getOrCreateCollator(BINARY_CI));
    assertEquals(0, ci.compare("abc", "ABC"));
    // Pinyin puts bei before shang, code points the other way round.
    assertTrue(CollatorFactory.getOrCreateCollator(SCHINESE_PINYIN_M).compare("北", "上") < 0);
  }

  @Test
  public void oracleComparesAsIsAndTakesEmptyAsNull() {
    assertNull(createInstance(Dialect.ORACLE, 10, ""));
    // A max length of 3 cuts abcd to abc; -1 and 0 below keep the whole value, so those instances
    // equal it.
    HiveVarchar2 cut = createInstance(Dialect.ORACLE, 3, "abcd");
    HiveVarchar2 blank = createInstance(Dialect.ORACLE, 10, "abc ");
    assertEquals("abc", cut.toString());
    assertTrue(cut.compareTo(blank) < 0);
    assertNotEquals(cut, blank);
    assertEquals(cut, createInstance(Dialect.ORACLE, -1, "abc"));
    assertEquals(cut.hashCode(), createInstance(Dialect.ORACLE, 0, "abc").hashCode());
  }

  @Test
  public void db2AndTdPadWithBlanks() {
    for (Dialect dialect : new Dialect[] {Dialect.DB2, Dialect.TD}) {
      HiveVarchar2 ab = createInstance(dialect, 10, "ab");
      HiveVarchar2 blanks = createInstance(dialect, 10, "ab  ");
      assertEquals(0, ab.compareTo(blanks));
      assertEquals(ab, blanks);
      assertEquals(ab.hashCode(), blanks.hashCode());
      // Consistent with blank padding: ab padded to ab plus a blank puts the blank (32) against
      // the tab (9), so ab is greater.
      assertTrue(ab.compareTo(createInstance(dialect, 10, "ab\t")) > 0);
      assertEquals("", createInstance(dialect, 10, "").getValue());
    }
  }

  @Test
  public void linguisticSortTypeDecidesOrderAndEquality() {
    // Under BINARY_CI with DB2, abc plus a blank and ABC are equal, because both the blank and the
    // case are ignored.
    HiveVarchar2 lower = createInstance(Dialect.DB2, 10, "abc ", BINARY_CI);
    HiveVarchar2 upper = createInstance(Dialect.DB2, 10, "ABC", BINARY_CI);
    assertEquals(0, lower.compareTo(upper));
    assertEquals(lower, upper);
    assertEquals(lower.hashCode(), upper.hashCode());

    HiveConf conf = new HiveConf();
    conf.set(HiveConf.ConfVars.INCEPTOR_NLS_SORT.varname, "BINARY_CI");
    // Values given no sort type take it from the thread's settings, here BINARY_CI; after
    // clearing, x and X differ again.
    ThreadLocalHiveConf.setCurrentThreadLocalConf(conf);
    try {
      assertEquals(createInstance(Dialect.ORACLE, 10, "x"), createInstance(Dialect.ORACLE, 10, "X"));
    } finally {
      ThreadLocalHiveConf.cleanCurrentThreadLocalConf();
    }
    assertNotEquals(createInstance(Dialect.ORACLE, 10, "x"), createInstance(Dialect.ORACLE, 10, "X"));
  }

  @Test
  public void unsupportedDialectThrows() {
    HiveVarchar2 unknown = createInstance(Dialect.UNKNOWN, 10, "a");
    assertThrows(IllegalArgumentException.class, () -> unknown.compareTo(unknown));
    assertThrows(IllegalArgumentException.class, () -> unknown.equals(createInstance(Dialect.UNKNOWN, 10, "a")));
    assertThrows(IllegalArgumentException.class, unknown::hashCode);
  }
}
