// Stand-in for the database client's TabletInfo interface.
package com.galvitor.db;

import org.ojai.store.QueryCondition;

public interface TabletInfo {

  /** The tablet's key range, intersected with the condition it was asked for. */
  QueryCondition getCondition();

  String[] getLocations();
}
