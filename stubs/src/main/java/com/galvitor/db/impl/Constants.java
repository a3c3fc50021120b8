// Stand-in for the database client's Constants: the one default column family.
package com.galvitor.db.impl;

import java.util.Map;

import org.ojai.FieldPath;

public class Constants {

  /** Family path to family id. */
  public static final Map<FieldPath, Integer> DEFAULT_FAMILY_MAP = Map.of(FieldPath.EMPTY, 0);

  /** Family id to family name. */
  public static final Map<Integer, String> DEFAULT_NAME_MAP = Map.of(0, "default");
}
