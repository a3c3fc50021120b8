package org.apache.hadoop.hive.common.tableattributes;

/**
 * DDL operations that a storage may or may not support.
 */
public enum StorageDDLOperationType {
  CREATE_TABLE("createtable"),
  DROP_TABLE("droptable"),
  TRUNCATE_TABLE("truncatetable"),
  RENAME_TABLE("renametable"),
  ADD_COLUMNS("addcolumns"),
  ADD_PARTITION("addpartition"),
  DROP_PARTITION("droppartition");

  /**
   * Differs from name(): CREATE_TABLE answers createtable.
   */
  private final String name;

  StorageDDLOperationType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
