/*
 * Enumerates the SQL dialects the server can run under, each holding its own name string;
 * getValidDialect maps text to a constant, ignoring case, and throws IllegalArgumentException when
 * nothing matches.
 */
package org.apache.hadoop.hive.common;

public enum Dialect {
  ORACLE("ORACLE"), DB2("DB2"), TD("TD"), UNKNOWN("UNKNOWN");

  private final String dialectStr;

  Dialect(String dialectStr) {
    this.dialectStr = dialectStr;
  }

  public String getDialectStr() {
    return dialectStr;
  }

  public static Dialect getValidDialect(String dialectStr) {
    for (Dialect dialect : values()) {
      if (dialectStr.equalsIgnoreCase(dialect.getDialectStr())) {
        return dialect;
      }
    }
    throw new IllegalArgumentException("Not a valid SQL/PLSQL Dialect.");
  }

}
