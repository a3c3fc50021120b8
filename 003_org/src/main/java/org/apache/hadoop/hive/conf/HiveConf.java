package org.apache.hadoop.hive.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * Hive settings: a Configuration that answers each of its ConfVars with the default until it is
 * set.
 */
public class HiveConf extends Configuration {

  public static enum ConfVars {
    CLICHECKCOMPATIBILITY("hive.cli.check.compatibility", "false"),
    INCEPTOR_NLS_SORT("hive.nls.sort", "BINARY"),
    INCEPTOR_DEC_ROUNDING_MODE("hive.decimal.rounding.mode", "ROUND_HALF_UP"),
    SQL_SERVER_DIALECT("hive.sql.server.dialect", "ORACLE"),
    // Neither true nor false: padding follows the dialect until it is set.
    DECIMAL_DISPLAYED_PADDING_ZERO("hive.decimal.displayed.padding.zero", "default"),
    DECIMAL_TEXTFILE_PADDING_ZERO("hive.decimal.textfile.padding.zero", "false");

    public final String varname;
    public final String defaultVal;

    ConfVars(String varname, String defaultVal) {
      this.varname = varname;
      this.defaultVal = defaultVal;
    }
  }

  public HiveConf() {
    for (ConfVars var : ConfVars.values()) {
      // setIfUnset keeps any value Configuration already holds for the name.
      setIfUnset(var.varname, var.defaultVal);
    }
  }

  public static boolean getBoolVar(Configuration conf, ConfVars var) {
    // Hadoop's getBoolean falls back to the default for anything but true or false;
    // parseBoolean("default") is false.
    return conf.getBoolean(var.varname, Boolean.parseBoolean(var.defaultVal));
  }

  public int getIntVar(ConfVars var) {
    // Throws NumberFormatException when the value is not an integer.
    return Integer.parseInt(get(var.varname));
  }
}
