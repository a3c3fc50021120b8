package com.galvitor.db.mapreduce;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.TableOutputCommitter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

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
 *  Output class for inserting MapR-DB documents. We allow the user to send the map output to a mapr table.
 *  Takes in DBDocuments as output.
 *  BulkLoadOutputFormat is used when bulkload support is needed.
 */

public class BulkLoadOutputFormat extends OutputFormat<Value, Document> implements Configurable
{
  private static final Logger LOG = LoggerFactory.getLogger(BulkLoadOutputFormat.class);

  public static final String OUTPUT_TABLE = "MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable";

  /**
   * Shared by every instance in the JVM; the first table name set here is kept for all later
   * writers.
   */
  private static Table table = null;

  private static String tableName = null;

  private Configuration conf = null;

  public void setConf(Configuration conf) {
    this.conf = conf;
    // Only the first configuration supplies the name; later calls keep it, and the assert compares
    // against the new configuration only when assertions are enabled.
    if (BulkLoadOutputFormat.tableName == null) {
      BulkLoadOutputFormat.tableName = conf.get(OUTPUT_TABLE);
    } else {
      assert (BulkLoadOutputFormat.tableName.equals(conf.get(OUTPUT_TABLE)));
    }
    // A missing or empty path fails here, before any record writer or table lookup happens.
    if (BulkLoadOutputFormat.tableName == null
            || BulkLoadOutputFormat.tableName.length() == 0) {
      throw new IllegalArgumentException("Complete Output Table path must be specified");
    }
  }

  public Configuration getConf() {
    return this.conf;
  }

  public RecordWriter<Value, Document> getRecordWriter(TaskAttemptContext context) throws IOException,
          InterruptedException {
    return createRecordWriter(context);
  }

  private RecordWriter<Value, Document> createRecordWriter(TaskAttemptContext context) throws IOException,
          InterruptedException {
    // Creates the table with bulkload enabled if it does not exist yet, so the writer below can
    // open it by path.
    this.table = getTable(tableName);
    return new BulkLoadRecordWriter(conf, new Path(tableName));
  }

  public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
  }

  public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException, InterruptedException {
      return new TableOutputCommitter();
  }

  /**
   * Returns the table, creating it with bulkload enabled if it does not exist.
   *
   * @param tabName table path
   * @return Table
   * @throws IOException
   */
  private static Table getTable(String tabName) throws IOException {
    // Also overwrites the shared table name, so any later writer created in this JVM targets this
    // table.
    tableName = tabName;
    try (Admin admin = MapRDBImpl.newAdmin()) {
      if (!admin.tableExists(tableName)) {
        admin.createTable(MapRDBImpl.newTableDescriptor(tabName).setBulkLoad(true)).close();
      }
      // The table is always reopened by path here, including right after creating it; the handle
      // from createTable is closed first.
      table = MapRDBImpl.getTable(tableName);
    } catch (TableNotFoundException e) {
      LOG.info("Table not found. Creating table " + tableName + " with bulkload=true.");
    }

    return table;
  }

  /**
   * Get Tablet startKeys of the passed table.
   *
   * @param tabName table path
   * @return Tablet startKeys
   * @throws IOException
   */
  public static List<ByteBuffer> getPartitionSplitPoints(String tabName) throws IOException {
    // One start key per tablet, taken from the first rowkey range of its condition, in the order
    // getTabletInfos returns them.
    TabletInfo[] tabletInfo = getTable(tabName).getTabletInfos();
    assert (tabletInfo.length >= 1);
    List<ByteBuffer> startKeys = new ArrayList<>();
    for(TabletInfo ti  : tabletInfo) {
      final List<ConditionNode.RowkeyRange> range = ((ConditionImpl)ti.getCondition()).getRowkeyRanges();
      // wrap shares the start-row array rather than copying it.
      startKeys.add(ByteBuffer.wrap(range.get(0).getStartRow()));
    }
    return startKeys;
  }
}
