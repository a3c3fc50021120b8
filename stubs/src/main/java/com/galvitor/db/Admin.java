// Stand-in for the database client's Admin interface.
package com.galvitor.db;

public interface Admin extends AutoCloseable {

  boolean tableExists(String path);

  Table createTable(TableDescriptor desc);

  void close();
}
