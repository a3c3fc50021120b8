/*
 * Holds one process-wide HiveConf created at class load; get and getIntVar read it under the class
 * lock, while getGlobalConf returns it directly.
 */
package org.apache.hadoop.hive.common;

import org.apache.hadoop.hive.conf.HiveConf;

public class GlobalHiveConf {
  private static HiveConf globalConf = new HiveConf();

  public static HiveConf getGlobalConf() {
    return globalConf;
  }

  public synchronized static String get(String key) {
    return globalConf.get(key);
  }

  public synchronized static int getIntVar(HiveConf.ConfVars confVar) {
    return globalConf.getIntVar(confVar);
  }
}
