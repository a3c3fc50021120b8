// Stand-in for the database client's BaseJsonTable: keeps the table's options and private options.
package com.galvitor.db.impl;

import com.galvitor.db.Table;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseJsonTable implements Table {

  public enum TablePrivateOption { PRESERVE_TIMESTAMP, GET_DELETES, EXCLUDE_EMBEDDEDFAMILY, READ_ALL_CFS }

  private final Set<Object> on = new HashSet<>();

  public void setOption(TableOption option, boolean value) {
    set(option, value);
  }

  public void setPrivateOption(TablePrivateOption option, boolean value) {
    set(option, value);
  }

  protected boolean isOn(Object option) {
    return on.contains(option);
  }

  private void set(Object option, boolean value) {
    if (value) {
      on.add(option);
    } else {
      on.remove(option);
    }
  }
}
