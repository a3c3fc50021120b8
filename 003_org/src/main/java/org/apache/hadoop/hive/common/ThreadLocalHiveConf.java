/*
 * Keeps a per-thread copy of five session settings: sort order, decimal rounding mode, server
 * dialect and two decimal zero-padding flags. setCurrentThreadLocalConf(HiveConf) must run first
 * on a thread, since it seeds the map with defaults and then overwrites each key from the given
 * conf. Getters parse the stored strings into enums or booleans and fall back to fixed defaults
 * when the thread has no map. cleanCurrentThreadLocalConf drops the map, so a reused thread
 * carries no settings into later work.
 */
package org.apache.hadoop.hive.common;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hive.common.globalization.LinguisticSortConstants.LinguisticSortType;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.conf.HiveConf.ConfVars;

public class ThreadLocalHiveConf {
  /**
   * Null on any thread that has not called setCurrentThreadLocalConf(HiveConf), or that has since
   * been cleaned; every getter checks for this.
   */
  private static ThreadLocal<HashMap<String, String>> threadLocalConf = new ThreadLocal<HashMap<String, String>>();

  /**
   * The keys put here are the only ones the map ever holds, because the single-value setter
   * ignores unknown keys and the HiveConf setter only walks these.
   */
  private static void initialize() {
    threadLocalConf.set(new HashMap<String,String>());

    threadLocalConf.get().put(ConfVars.INCEPTOR_NLS_SORT.varname, ConfVars.INCEPTOR_NLS_SORT.defaultVal);
    threadLocalConf.get().put(ConfVars.INCEPTOR_DEC_ROUNDING_MODE.varname, ConfVars.INCEPTOR_DEC_ROUNDING_MODE.defaultVal);
    threadLocalConf.get().put(ConfVars.SQL_SERVER_DIALECT.varname, ConfVars.SQL_SERVER_DIALECT.defaultVal);
    threadLocalConf.get().put(ConfVars.DECIMAL_DISPLAYED_PADDING_ZERO.varname, ConfVars.DECIMAL_DISPLAYED_PADDING_ZERO.defaultVal);
    threadLocalConf.get().put(ConfVars.DECIMAL_TEXTFILE_PADDING_ZERO.varname, ConfVars.DECIMAL_TEXTFILE_PADDING_ZERO.defaultVal);
  }

  public static LinguisticSortType getCurrentLinguisticSortType() {
    if (threadLocalConf.get() == null) {
      return LinguisticSortType.BINARY;
    }
    return LinguisticSortType.getValidLinguisticSortType(threadLocalConf.get()
            .get(ConfVars.INCEPTOR_NLS_SORT.varname));
  }

  public static RoundingMode getCurrentRoundingMode() {
    if (threadLocalConf.get() == null) {
      return RoundingMode.HALF_UP;
    }
    // The stored value needs the ROUND_ prefix: a plain "HALF_UP" throws IllegalArgumentException.
    return RoundingModeType.getValidRoundingMode(threadLocalConf.get()
            .get(ConfVars.INCEPTOR_DEC_ROUNDING_MODE.varname));
  }

  public static Dialect getCurrentServerDialect() {
    if (threadLocalConf.get() == null) {
      return Dialect.ORACLE;
    }
    return Dialect.getValidDialect(threadLocalConf.get()
            .get(ConfVars.SQL_SERVER_DIALECT.varname));
  }

  public static boolean getDecimalPadding() {
    // If there is no thread local set, decimal padding is off
    if (threadLocalConf.get() == null) {
      return false;
    }
    String forcePadding = threadLocalConf.get().get(
        ConfVars.DECIMAL_DISPLAYED_PADDING_ZERO.varname);
    if (forcePadding.equals(ConfVars.DECIMAL_DISPLAYED_PADDING_ZERO.defaultVal)) {
      // The value is not externally set. Just forcePadding if dialect is not Oracle.
      return getCurrentServerDialect() == Dialect.ORACLE ? false : true;
    } else {
      // Boolean.valueOf treats anything other than a case-insensitive "true" as false, so any
      // other non-default text turns padding off.
      return Boolean.valueOf(forcePadding);
    }
  }

  public static boolean getDecimalTextPadding(){
    // If there is no thread local set, decimal padding is off
    if (threadLocalConf.get() == null) {
      return false;
    }
    String forcePadding = threadLocalConf.get().get(
        ConfVars.DECIMAL_TEXTFILE_PADDING_ZERO.varname);
    // Unlike the displayed flag, this one ignores the dialect; a null or non-"true" value gives
    // false.
    return Boolean.valueOf(forcePadding);
  }

  /**
   * Only keys seeded by initialize are updated, and others are dropped silently; the thread must
   * already have a map, or get() returns null and the call throws NullPointerException.
   */
  public static void setCurrentThreadLocalConf(String varname, String value) {
    if (threadLocalConf.get().containsKey(varname)) {
      threadLocalConf.get().put(varname, value);
    }
  }

  public static void setCurrentThreadLocalConf(HiveConf hiveConf) {
    initialize();
    // Replacing the values of existing keys while iterating the entry set is allowed, because it
    // does not change the map's structure.
    Iterator<Map.Entry<String, String>> iter = threadLocalConf.get().entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      String varname = entry.getKey();
      threadLocalConf.get().put(varname, hiveConf.get(varname));
    }
  }

  public static void cleanCurrentThreadLocalConf() {
    threadLocalConf.remove();
  }

}
