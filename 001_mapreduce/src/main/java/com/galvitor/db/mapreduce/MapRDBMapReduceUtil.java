package com.galvitor.db.mapreduce;

import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.IdValueComparator;
import com.galvitor.db.rowcol.KeyValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for DB jobs.
 */
public class MapRDBMapReduceUtil {

  final Logger LOG = LoggerFactory.getLogger(MapRDBMapReduceUtil.class);

  /**
   * Sets up InputFormat and serialization framework for the
   * MapReduceJob, also sets the input table name
   * @param job
   * @param srcTable
   * @throws IOException
   */
  public static void configureTableInputFormat(Job job, String srcTable) throws IOException {
    final Configuration conf = job.getConfiguration();
    // Appends the Value and Document serializations to the existing list so keys and documents can
    // pass through the shuffle.
    conf.setStrings("io.serializations", new String[]{
      conf.get("io.serializations"),
      ValueSerialization.class.getName(),
        DocumentSerialization.class.getName()
    });
    if (srcTable != null) {
      // Set only when given, so a table name already in the configuration is kept when the
      // argument is null.
      conf.set(TableInputFormat.INPUT_TABLE, srcTable);
    }
    job.setInputFormatClass(TableInputFormat.class);
  }

  /**
   * Sets up OutputFormat for the MapReduceJob, also sets the output-table-name.
   * @param job
   * @param destTable
   */
  public static void configureTableOutputFormat(Job job, String destTable) {
    final Configuration conf = job.getConfiguration();
    if (destTable != null) {
      conf.set(TableOutputFormat.OUTPUT_TABLE, destTable);
    }
    job.setOutputFormatClass(TableOutputFormat.class);
    // TODO: check if we can remove this
    job.setSpeculativeExecution(false);
  }

  /**
   * Sets up OutputFormat for the MapReduceJob and sets the output-table-name.
   * @param job
   * @param destTable
   */
  public static void configureMutationOutputFormat(Job job, String destTable) {
    final Configuration conf = job.getConfiguration();
    if (destTable != null) {
      conf.set(TableMutationOutputFormat.OUTPUT_TABLE, destTable);
    }
    job.setOutputFormatClass(TableMutationOutputFormat.class);
    // TODO: check if we can remove this
    job.setSpeculativeExecution(false);
  }

  /**
   * Sets the KEY and VALUE classes for the outputs of the Mapper
   * @param job
   */
  public static void setMapOutputKeyValueClass(Job job) {
    job.setMapOutputKeyClass(KeyValue.class);
    // Sorting with IdValueComparator gives reducers keys in the order that BulkLoadRecordWriter
    // checks with the same comparator.
    job.setSortComparatorClass(IdValueComparator.class);
    job.setMapOutputValueClass(DBDocumentImpl.class);
  }

  /**
   * Sets the KEY and VALUE classes for the output of the job
   * @param job
   */
  public static void setOutputKeyValueClass(Job job) {
    job.setOutputKeyClass(KeyValue.class); // ID type
    job.setSortComparatorClass(IdValueComparator.class);
    job.setOutputValueClass(DBDocumentImpl.class);
  }

  /**
   * Sets the partitioner for BulkLoad MapReduceJob.
   * @param job
   * @param destPath
   * @return number of partition split points
   * @throws IOException
   */
  public static int configurePartitioner(Job job, String destPath) throws IOException {
    // A random name gives each job its own partition file under hadoop.tmp.dir.
    final String uuid = UUID.randomUUID().toString();
    job.setPartitionerClass(TotalOrderPartitioner.class);
    final Configuration config = job.getConfiguration();

    Path partitionFile = new Path(
            config.get("hadoop.tmp.dir"), "partitions_" + uuid);
    TotalOrderPartitioner.setPartitionFile(config, partitionFile);

    // Returns one key per tablet, including the empty first one. Example: 4 tablets give 3 written
    // split points and 4 partitions, matching the returned count of 4.
    List<ByteBuffer> partitionSplitPoints = getPartitionSplitPoints(destPath);
    writePartitions(job, partitionFile, partitionSplitPoints);
    // Added to the distributed cache so every task can read the partition file.
    job.addCacheFile(partitionFile.toUri());

    return partitionSplitPoints.size();
  }

  /**
   * Unlike BulkLoadOutputFormat.getPartitionSplitPoints, this only opens the table and never
   * creates it.
   */
  private static List<ByteBuffer> getPartitionSplitPoints(String tabName) throws IOException {
    TabletInfo[] tabletInfo = MapRDBImpl.getTable(tabName).getTabletInfos();
    assert (tabletInfo.length >= 1);
    List<ByteBuffer> startKeys = new ArrayList<>();
    for(TabletInfo ti  : tabletInfo) {
      final List<ConditionNode.RowkeyRange> range = ((ConditionImpl)ti.getCondition()).getRowkeyRanges();
      startKeys.add(ByteBuffer.wrap(range.get(0).getStartRow()));
    }
    return startKeys;
  }

  private static void writePartitions(Job job, Path partitionsPath, List<ByteBuffer> startKeys) throws IOException, IllegalArgumentException {
    final Configuration conf = job.getConfiguration();
    if(startKeys.isEmpty()) {
      throw new IllegalArgumentException("No regions passed");
    }

    // We're generating a list of split points, and we don't ever
    // have keys < the first region (which has an empty start key)
    // so we need to remove it. Otherwise we would end up with an
    // empty reducer with index 0
    TreeSet<ByteBuffer> sorted = new TreeSet<>(startKeys);
    ByteBuffer first = sorted.first();
    // A zero limit is the empty start key; any other smallest key is rejected.
    if(first.limit() != 0) {
      throw new IllegalArgumentException("First region of table should have empty start key. Instead has: " + first.toString());
    }

    sorted.remove(first);
    FileSystem fs = partitionsPath.getFileSystem(conf);
    // Keys are written as IdCodec.decode results under the job's map output key class, so that
    // class must be set before this call.
    SequenceFile.Writer writer = SequenceFile.createWriter(fs, conf, partitionsPath, job.getMapOutputKeyClass(), NullWritable.class);

    try {
      for (ByteBuffer startKey : sorted) {
        writer.append(IdCodec.decode(startKey), NullWritable.get());
      }
    } finally {
      // The writer is closed even when an append fails.
      writer.close();
    }
  }
}
