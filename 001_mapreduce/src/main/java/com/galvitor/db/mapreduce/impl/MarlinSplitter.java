/*
 * Builds one TableSplit per tablet, in the order given. Each split carries the tablet's key
 * condition and locations, with the tablet's estimated size as the split length.
 */
package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.TabletInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 * Splits a stream table: one split per tablet.
 */
public class MarlinSplitter {

  public static List<InputSplit> getMarlinSplits(String table, TabletInfo[] tablets) {
    List<InputSplit> splits = new ArrayList<>();
    for (TabletInfo t : tablets) {
      // Both casts expect the implementation classes; any other TabletInfo or condition type
      // raises ClassCastException.
      splits.add(new TableSplit(table, (ConditionImpl) t.getCondition(), t.getLocations(),
          ((TabletInfoImpl) t).getInternalEstimatedSize()));
    }
    return splits;
  }
}
