/*
 * Prints, for ORACLE and DB2, how a VARCHAR2 value compares with the same value plus trailing
 * blanks and what an empty string becomes. It then converts a WKT shape, taken from the first
 * argument or a default triangle, to GeoJSON.
 */
package org.apache.hadoop.hive.example;

import org.apache.hadoop.hive.common.Dialect;
import org.apache.hadoop.hive.common.type.HiveVarchar2;
import org.apache.hive.common.util.HiveGeoUtils;

/**
 * Example: VARCHAR2 values compared under two dialects, and a WKT shape printed as GeoJSON.
 */
public class OrgExample {
  public static void main(String[] args) {
    for (Dialect dialect : new Dialect[] {Dialect.ORACLE, Dialect.DB2}) {
      HiveVarchar2 a = HiveVarchar2.createInstance(dialect, 10, "abc");
      HiveVarchar2 b = HiveVarchar2.createInstance(dialect, 10, "abc  ");
      // signum reduces the comparison to -1, 0 or 1.
      System.out.println(dialect + ": 'abc' vs 'abc  ' compares " + Integer.signum(a.compareTo(b))
          + ", equal " + a.equals(b) + "; '' is " + HiveVarchar2.createInstance(dialect, 10, ""));
    }
    String wkt = args.length > 0 ? args[0] : "POLYGON ((0 0, 4 0, 4 3, 0 0))";
    System.out.println(wkt + " as GeoJSON: "
        + HiveGeoUtils.geometry2geoJson(HiveGeoUtils.wkt2geometry(wkt)));
  }
}
