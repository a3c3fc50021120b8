/*
 * Lists the storage kinds a table can use, each with a lower-case name string, a flag separating
 * stargate kinds from the rest, and a description. One default constant heads each group, and
 * every name string is distinct across constants.
 */
package org.apache.hadoop.hive.common.tableattributes;

/**
 * This class defined the storage type include Hbase.
 *
 */
public enum StorageType {
  //Stargate related storage type
  STARGATE_DEFAULT("storage.stargate.default", true, "default stargate storage for default usage."),
  /**
   * Flagged as stargate even though, per its description, its data may come from a different
   * storage.
   */
  DBLINK("dblink", true, "dblink type, this type may come from different storage"),
  //real storage drive
  ES("es", true, "esdrive storage"),
  HOLODESK("holodesk", true, "holodesk storage"),
  HYPERDRIVE("hyperdrive", true, "hyperdrive storage"),
  SHIVA_KV("shivakv", true, "shiva kv storage"),
  //Non-stargate
  NON_STARGATE_DEFAULT("storage.nonstargate.default", false, "default non-stargate storage"),
  HBASE("hbase", false, "hbase storage"),
  ORC("orc", false, "orc storage"),
  ORC_TRANSACTION("trans_orc", false, "orc transaction storage type"),
  TEXTFILE("textfile", false, "text storage"),
  CSVFILE("csvfile", false, "csv storage") ;

  StorageType(String storageName, boolean isStargate, String description) {
    this.storageName = storageName;
    this.stargate = isStargate;
    this.description = description;
  }

  private String storageName;
  /**
   * The false initializer runs before the constructor body, which then sets the field for every
   * constant.
   */
  private boolean stargate = false;
  private String description;

  public String getStorageName() {
    return storageName;
  }

  public boolean isStargate() {
    return stargate;
  }

  public String getDescription() {
    return description;
  }
}
