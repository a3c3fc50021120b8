package org.apache.hadoop.hive;

import java.util.regex.Pattern;

import org.apache.hadoop.hive.conf.HiveConf;

public class CheckSQLCompatibilityUtils {
    // True when the compatibility check is enabled and the statement is a query worth explaining:
    // plain CREATE TABLE (but not CTAS), EXPLAIN, DROP, SET, USE, ALTER, DESC and SHOW are skipped.
    public static boolean shouldExplain(HiveConf conf, String sql) {
        // Trimming and lowercasing make every prefix test below case-insensitive and blind to
        // leading whitespace, and a null sql throws here.
        String sqlTrim = sql.trim().toLowerCase();
        // Inside the parentheses && binds before ||, so any CTAS passes even though it also
        // matches the plain create-table pattern. Pattern.matches must match the whole string,
        // hence the trailing ".*", and (?s) lets it match the line breaks of a multi-line statement.
        return HiveConf.getBoolVar(conf, HiveConf.ConfVars.CLICHECKCOMPATIBILITY)
                && (!sqlTrim.startsWith("explain")
                && !Pattern.matches("(?s)create\\s+table.*", sqlTrim) || Pattern.matches("(?s)create\\s+table.*as\\s+select.*", sqlTrim))
                && !sqlTrim.startsWith("drop")
                && !sqlTrim.startsWith("set")
                && !sqlTrim.startsWith("use")
                && !sqlTrim.startsWith("alter")
                && !sqlTrim.startsWith("desc")
                && !sqlTrim.startsWith("show");
    }
}
