// Stand-in for the database client's TableNotFoundException (unchecked here).
package com.galvitor.db.exceptions;

public class TableNotFoundException extends RuntimeException {

  public TableNotFoundException(String path) {
    super("Table not found: " + path);
  }
}
