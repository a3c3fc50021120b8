// Stand-in for the database client's TabletInfoImpl.
package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;

import org.ojai.store.QueryCondition;

public class TabletInfoImpl implements TabletInfo {

  private final byte[] startRow;
  private final ConditionImpl cond;
  private final long size;

  public TabletInfoImpl(byte[] startRow, ConditionImpl cond, long size) {
    this.startRow = startRow;
    this.cond = cond;
    this.size = size;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public long getInternalEstimatedSize() {
    return size;
  }

  public QueryCondition getCondition() {
    return cond;
  }

  /**
   * This stub returns a fixed value, while the real client gives the hosts serving the tablet.
   */
  public String[] getLocations() {
    return new String[] {"localhost"};
  }
}
