/*
 * Sends every key to partition 0 whatever the partition count, so all records reach one reducer;
 * it keeps no configuration, and getConf returns null.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Partitioner;
import org.ojai.Document;

public class TablePartitioner extends Partitioner<ByteBufWritableComparable, Document> implements Configurable {

  @Override
  public int getPartition(ByteBufWritableComparable key, Document document, int numPartitions) {
    return 0;
  }

  @Override
  public Configuration getConf() {
    return null;
  }

  @Override
  public void setConf(Configuration conf) {

  }
}
