package com.galvitor.db.mapreduce.impl;

import java.net.URI;

import org.apache.hadoop.fs.Path;

/**
 * A table path on a cluster, named by its file system URI (null for the default file system).
 */
public class ClusterTablePath {

  private final String cluster;
  private final String table;

  public ClusterTablePath(String cluster, String table) {
    this.cluster = cluster;
    this.table = table;
  }

  /** The table path qualified by the cluster's scheme and authority. */
  public Path getFullPath() {
    if (cluster == null) {
      // With no cluster the path stays unqualified and resolves against the default file system.
      return new Path(table);
    }
    URI c = URI.create(cluster);
    return new Path(c.getScheme(), c.getAuthority(), table);
  }
}
