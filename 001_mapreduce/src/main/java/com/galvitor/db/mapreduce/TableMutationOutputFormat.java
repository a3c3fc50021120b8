/*
 * Writes document mutations from a MapReduce job to a table. setConf reads OUTPUT_TABLE, opens
 * that table and turns on buffered writes. getRecordWriter wraps that single handle in a
 * TableMutationRecordWriter, and checkOutputSpecs fails the job when no handle is held. setConf
 * must run first, since the other methods read the table it opens, and task commits go through
 * TableOutputCommitter.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.TableOutputCommitter;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableMutationOutputFormat extends OutputFormat<Value, DocumentMutation> implements
    Configurable {
  private static final Logger LOG =
      LoggerFactory.getLogger(TableMutationOutputFormat.class);

  /**
   * Hadoop Configuration key that defines the output table
   */
  public static final String OUTPUT_TABLE =
      "maprdb.mapred.mutation.outputtable";

  /**
   * One handle shared by every record writer this instance creates.
   */
  private Table jTable = null;
  private Configuration conf = null;
  private String tableName = null;

  public TableMutationOutputFormat() {
  }

  @Override
  public void setConf(Configuration configuration) {
    this.conf = configuration;
    tableName = conf.get(TableMutationOutputFormat.OUTPUT_TABLE);

    // An empty name is rejected the same way as a missing key, so the job fails here with
    // IllegalArgumentException.
    if (tableName == null || tableName.length() <= 0) {
      throw new IllegalArgumentException("Must specify output table name");
    }

    // Opens the table once per setConf call; the buffered-write option is set on it immediately
    // afterwards.
    jTable = MapRDBImpl.getTable(conf, new Path(tableName));

    // TODO what if specified table does not exist?
    jTable.setOption(Table.TableOption.BUFFERWRITE, true);
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public RecordWriter<Value, DocumentMutation> getRecordWriter(TaskAttemptContext context)
      throws IOException, InterruptedException {
    // Every call makes a new writer, but all of them write through the one buffered jTable handle.
    return new TableMutationRecordWriter(jTable);
  }

  @Override
  public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
    // jTable stays null until setConf has opened a table, so calling this before setConf fails the
    // job.
    if (jTable == null) {
      throw new IOException("Destination table " + tableName + " does not exist");
    }
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException,
      InterruptedException {
    // A new committer is returned for each task attempt.
    return new TableOutputCommitter();
  }
}
