/*
 * Checks that shouldExplain asks for an EXPLAIN only when hive.cli.check.compatibility is true.
 * Even then it does so only for queries and CREATE TABLE ... AS statements, whatever their case,
 * leading blanks or line breaks.
 */
package org.apache.hadoop.hive;

import static org.apache.hadoop.hive.CheckSQLCompatibilityUtils.shouldExplain;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.Test;

public class CheckSQLCompatibilityUtilsTest {
  @Test
  public void explainsQueriesAndCtasOnlyWhenTheCheckIsOn() {
    HiveConf conf = new HiveConf();
    assertFalse(shouldExplain(conf, "select 1"));
    conf.setBoolean(HiveConf.ConfVars.CLICHECKCOMPATIBILITY.varname, true);
    assertTrue(shouldExplain(conf, "  SELECT * FROM t"));
    assertTrue(shouldExplain(conf, "CREATE TABLE t AS SELECT * FROM s"));
    // A CREATE TABLE with a column list and no AS is not explained, even with doubled blanks or
    // line breaks.
    assertFalse(shouldExplain(conf, "create  table t (a int)"));
    assertFalse(shouldExplain(conf, "create table s6 (\n  id int,\n  name string\n)"));
    assertTrue(shouldExplain(conf, "create table s7\nas\nselect id\nfrom s6"));
    for (String skipped : new String[] {"explain select 1", "drop table t", "set a=b", "use db",
        "alter table t rename to u", "describe t", "show tables"}) {
      assertFalse(skipped, shouldExplain(conf, skipped));
    }
  }
}
