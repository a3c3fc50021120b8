package org.apache.hadoop.hive.common.tableattributes;

/**
 * Interface for table attributes
 *
 */
public interface TableAttributes {

}
