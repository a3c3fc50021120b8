/*
 * Maps Hive type names to java.sql.Types codes and gives a precision for a code. The result of
 * hiveTypeToSqlType can be passed to columnPrecision, though BLOB and NULL then fall to its
 * default of -1.
 */
package org.apache.hive.common.util;

import java.sql.Types;

public class HiveTypeUtils {
    /**
     * Numeric codes get their maximum decimal digits (TINYINT 3 for -128, SMALLINT 5 for 32767,
     * BIGINT 19). FLOAT and DOUBLE get significant digits. Date and time codes get text widths:
     * TIMESTAMP 29 is 19 characters for "yyyy-mm-dd hh:mm:ss", plus a dot and 9 fraction digits.
     */
    public static int columnPrecision(int columnType) {
    switch (columnType) {
    case java.sql.Types.BOOLEAN:
      return 1;
    case java.sql.Types.BINARY:
      // Types with no fixed bound report Integer.MAX_VALUE.
      return Integer.MAX_VALUE;
    case java.sql.Types.TINYINT:
      return 3;
    case java.sql.Types.SMALLINT:
      return 5;
    case java.sql.Types.INTEGER:
      return 10;
    case java.sql.Types.BIGINT:
      return 19;
    case java.sql.Types.FLOAT:
      return 7;
    case java.sql.Types.DOUBLE:
      return 15;
    case java.sql.Types.DECIMAL:
      return 38;

    case java.sql.Types.DATE:
      return 10;
    case java.sql.Types.TIME:
      return 8;
    case java.sql.Types.TIMESTAMP:
      return 29;

    case java.sql.Types.CHAR:
    case java.sql.Types.VARCHAR:
      return Integer.MAX_VALUE;

    case java.sql.Types.ARRAY:
    case java.sql.Types.STRUCT:
    case java.sql.Types.JAVA_OBJECT:
      return Integer.MAX_VALUE;
    default:
      // Any code not listed, such as BLOB or NULL, gives -1.
      return -1;
    }
  }

  /**
   * Matching ignores case. Plain names must match exactly, while parameterized types match by
   * prefix, so "VARCHAR(20)" gives VARCHAR and "decimal(10,2)" gives DECIMAL. A null type passes
   * the first check but then throws NullPointerException at toLowerCase.
   */
  public static int hiveTypeToSqlType(String type) {

    if ("string".equalsIgnoreCase(type)) {
      return Types.VARCHAR;
    } else if (type.toLowerCase().startsWith("varchar")) {
      return Types.VARCHAR;
    } else if (type.toLowerCase().startsWith("varchar2")) {
      return Types.VARCHAR;
    } else if (type.toLowerCase().startsWith("char")) {
      return Types.CHAR;
    } else if ("float".equalsIgnoreCase(type)) {
      return Types.FLOAT;
    } else if ("double".equalsIgnoreCase(type)) {
      return Types.DOUBLE;
    } else if ("boolean".equalsIgnoreCase(type)) {
      return Types.BOOLEAN;
    } else if ("tinyint".equalsIgnoreCase(type)) {
      return Types.TINYINT;
    } else if ("smallint".equalsIgnoreCase(type)) {
      return Types.SMALLINT;
    } else if ("int".equalsIgnoreCase(type)) {
      return Types.INTEGER;
    } else if ("bigint".equalsIgnoreCase(type)) {
      return Types.BIGINT;
    } else if ("date".equalsIgnoreCase(type)) {
      return Types.DATE;
    } else if ("timestamp".equalsIgnoreCase(type)) {
      return Types.TIMESTAMP;
    } else if ("time".equalsIgnoreCase(type)) {
      return Types.TIME;
    } else if (type.toLowerCase().startsWith("decimal")) {
      return Types.DECIMAL;
    } else if ("binary".equalsIgnoreCase(type)) {
      return Types.BINARY;
    } else if ("blob".equalsIgnoreCase(type)) {
      return Types.BLOB;
    } else if (type.toLowerCase().startsWith("map")) {
      return Types.JAVA_OBJECT;
    } else if (type.toLowerCase().startsWith("array")) {
      return Types.ARRAY;
    } else if (type.toLowerCase().startsWith("struct")) {
      return Types.STRUCT;
    }
    // union and other types are not handled
    return Types.NULL;
  }
}
