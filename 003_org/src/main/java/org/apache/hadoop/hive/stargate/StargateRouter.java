package org.apache.hadoop.hive.stargate;

/**
 * Supplies the router name used to pick a route.
 */
public interface StargateRouter {
  /**
   * Returns the router name used for routing
   * @return the router name
   */
  public String getRouter();
}
