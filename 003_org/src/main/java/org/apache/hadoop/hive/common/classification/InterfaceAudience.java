package org.apache.hadoop.hive.common.classification;

import java.lang.annotation.Documented;

/**
 * Marks who may use a class.
 */
public final class InterfaceAudience {
  /**
   * For use inside this project only.
   */
  @Documented
  public @interface Private {
  }
}
