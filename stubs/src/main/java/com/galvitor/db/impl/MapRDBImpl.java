// Stand-in for the database client's entry point: tables live in this JVM's memory, keyed by path.
package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.fs.jni.NativeTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class MapRDBImpl {

  private static final Map<String, NativeTable> TABLES = new ConcurrentHashMap<>();

  public static Table getTable(String path) {
    NativeTable store = TABLES.get(path);
    if (store == null) {
      throw new TableNotFoundException(path);
    }
    return new MapRDBTableImpl(path, store);
  }

  public static Table getTable(Configuration conf, Path path) {
    return getTable(path.toString());
  }

  public static TableDescriptorImpl newTableDescriptor(String path) {
    return new TableDescriptorImpl(path);
  }

  public static Admin newAdmin() {
    return new Admin() {
      public boolean tableExists(String path) {
        return TABLES.containsKey(path);
      }

      public Table createTable(TableDescriptor desc) {
        TableDescriptorImpl d = (TableDescriptorImpl) desc;
        TABLES.put(d.getPath(), new NativeTable(d));
        return getTable(d.getPath());
      }

      public void close() {
      }
    };
  }
}
