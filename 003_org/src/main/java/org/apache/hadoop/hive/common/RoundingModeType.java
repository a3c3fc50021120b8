/*
 * Maps a name such as "round_half_up" to the matching RoundingMode, ignoring case; the ROUND_
 * prefix is required, and unknown names throw IllegalArgumentException.
 */
package org.apache.hadoop.hive.common;

import java.math.RoundingMode;

public class RoundingModeType {
  public static RoundingMode getValidRoundingMode(String roundingModeName) {
    for (RoundingMode roundingMode : RoundingMode.values()) {
      if (("ROUND_" + roundingMode.name()).equalsIgnoreCase(roundingModeName)) {
        return roundingMode;
      }
    }
    throw new IllegalArgumentException("Not a valid rounding mode");
  }
}
