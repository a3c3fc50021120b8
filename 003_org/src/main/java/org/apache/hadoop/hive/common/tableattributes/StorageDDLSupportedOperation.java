package org.apache.hadoop.hive.common.tableattributes;

import java.util.Properties;

/**
 * Class for saving supported DDL operation on storage.
 */
public class StorageDDLSupportedOperation {
  /**
   * Support operation lists, all unlisted operation will be support.
   */
  private Properties supportedOperation = new Properties();

  /**
   * An empty set means every operation is supported. Operations that were never marked also count
   * as supported.
   */
  public boolean isSupportFor(StorageDDLOperationType operation) {
    if(null == supportedOperation || supportedOperation.size() == 0) {
      return true;
    }
    return supportedOperation.getProperty(operation.getName(), "true").equals("true");
  }

  /**
   * Operations can only be marked unsupported, and there is no way to clear a mark.
   */
  public void putNotSupportOperation(StorageDDLOperationType operation) {
    supportedOperation.put(operation.getName(), "false");
  }


}
