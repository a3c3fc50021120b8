package org.apache.hive.common.util;

import java.util.List;
import java.util.Map;

/**
 * Static methods needed for stargate.
 *
 */
public class HiveStargateUtils {

  /**
   * Get stargate router for the path (string version). Value after @ in path, before the first following dot,
   * is considered router
   * @param tblLocationStr The path to look up
   * @return The router name for the path
   */
  @Deprecated
  public static String getStargateRoute(String tblLocationStr)  {
    int index = tblLocationStr.indexOf('@');
    if (index != -1) {
      return tblLocationStr.substring(index+1).split("\\.")[0];
    } else {
      return null;
    }
  }

  @Deprecated
  public static boolean isStargateTableLocation(String tblLocationStr) {
      // Requires both an '@' and the ".stargate" suffix.
      return ((tblLocationStr.indexOf('@') != -1) && (tblLocationStr.endsWith(".stargate")));
  }


  public static boolean isSGPartitionLocationValid(String partitionLocationStr) {
    return partitionLocationStr.startsWith("star:") &&
        partitionLocationStr.split("/").length >= 3;
  }

  /**
   * Return a unique partition string for stargate basic handler (or table with single partition)
   */
  public static String getPartitionStrForStargatePath(String spPath, List<String> dpColNames, List<String> dpVals, String defaultStr) {
    // Only checked when assertions are on; otherwise mismatched lists may throw
    // IndexOutOfBoundsException.
    assert(dpColNames.size() == dpVals.size());
    StringBuilder ret = new StringBuilder();
    if (spPath != null) {
      ret.append(spPath.replaceAll("=","_").replaceAll("/","_"));
    }
    for (int i=0; i< dpColNames.size(); i++) {
      if (i > 0) {
        ret.append("_");
      }
      ret.append(dpColNames.get(i));
      ret.append("_");
      ret.append((dpVals.get(i) == null) ? defaultStr: dpVals.get(i));
    }
    return ret.toString();
  }

  /**
   * Builds "col=val" pairs joined by "/"; null values become defaultStr. sgPath is prepended with
   * no separator.
   */
  public static String getPartitionName(String sgPath, List<String> dpColNames, List<String> dpVals, String defaultStr) {

    assert(dpColNames.size() == dpVals.size());
    StringBuilder ret = new StringBuilder();
    if (sgPath != null) {
      ret.append(sgPath);
    }
    for (int i=0; i< dpColNames.size(); i++) {
      if (i > 0) {
        ret.append("/");
      }
      ret.append(dpColNames.get(i));
      ret.append("=");
      ret.append((dpVals.get(i) == null) ? defaultStr: dpVals.get(i));
    }
    return ret.toString();
  }


  public static String getStargatePathStr(String route, String tblName) {
    return "star://" + "/" + route + "/" + tblName;
  }

  public static boolean isStargateBatchPartitionEnabled(Map<String, String> parameters) {
    boolean isBatchPartition = false;
    if (parameters != null) {
      // parseBoolean gives false for a missing key or any value other than "true" (case ignored).
      isBatchPartition = Boolean.parseBoolean(parameters.get("stargate.batchpartition.enabled"));
    }
    return isBatchPartition;
  }
}
