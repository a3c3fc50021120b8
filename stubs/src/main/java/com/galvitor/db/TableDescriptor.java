// Stand-in for the database client's TableDescriptor interface.
package com.galvitor.db;

public interface TableDescriptor {

  TableDescriptor setBulkLoad(boolean bulkLoad);

  boolean isBulkLoad();
}
