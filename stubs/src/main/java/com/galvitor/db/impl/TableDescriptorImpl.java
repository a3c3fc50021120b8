// Stand-in for the database client's TableDescriptorImpl: path, bulk-load flag and stream flag.
package com.galvitor.db.impl;

import com.galvitor.db.TableDescriptor;

public class TableDescriptorImpl implements TableDescriptor {

  private final String path;
  private boolean bulkLoad;
  private boolean stream;

  public TableDescriptorImpl(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public TableDescriptorImpl setBulkLoad(boolean bulkLoad) {
    this.bulkLoad = bulkLoad;
    return this;
  }

  public boolean isBulkLoad() {
    return bulkLoad;
  }

  public TableDescriptorImpl setStream(boolean stream) {
    this.stream = stream;
    return this;
  }

  public boolean isStream() {
    return stream;
  }
}
