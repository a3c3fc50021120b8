/*
 * Writes whole documents from a MapReduce job to a table. setConf reads OUTPUT_TABLE, rejects a
 * missing or empty name, opens the table and turns on buffered writes. getRecordWriter wraps that
 * single handle in a TableRecordWriter, and checkOutputSpecs fails the job when no handle is held.
 * setConf must run before the other methods because they depend on the handle it opens, and
 * commits go through TableOutputCommitter.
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
import org.ojai.Document;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert Map/Reduce output and write it to a MapR-DB table
 */
public class TableOutputFormat extends OutputFormat<Value, Document> implements Configurable {

  static final Logger LOG = LoggerFactory.getLogger(TableOutputFormat.class);

  /** Hadoop Configuration key that defines the output table */
  public static final String OUTPUT_TABLE = "maprdb.mapred.outputtable";

  public static final String ID_FIELD = "maprdb.tableid";

  private Configuration conf = null;
  /**
   * Shared by every writer returned from getRecordWriter, so all of them write through one
   * buffered handle.
   */
  private Table jTable = null;
  private String tableName = null;

  public TableOutputFormat() {
  }

  @Override
  public RecordWriter<Value, Document> getRecordWriter(TaskAttemptContext context)
          throws IOException, InterruptedException {
    // Each call creates a fresh writer around the same jTable opened in setConf.
    return new TableRecordWriter(jTable);
  }

  @Override
  public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
    // jTable is null only until setConf opens a table, so calling this before setConf causes the
    // job to fail here.
    if (jTable == null) {
      throw new IOException("Destination table "+tableName+" does not exist");
    }
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context)
          throws IOException, InterruptedException {
    // A new committer is returned for each task attempt.
    return new TableOutputCommitter();
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration configuration) {
    this.conf = configuration;
    tableName = conf.get(TableOutputFormat.OUTPUT_TABLE);

    // Both a missing key and an empty string throw IllegalArgumentException before any table is
    // opened.
    if (tableName == null || tableName.length() <= 0) {
      throw new IllegalArgumentException("Must specify output table name");
    }

    // Opened once per setConf call; the buffered-write option is applied right after.
    jTable = MapRDBImpl.getTable(conf, new Path(tableName));

    //TODO what if specified table does not exist?
    jTable.setOption(Table.TableOption.BUFFERWRITE, true);
  }

}
