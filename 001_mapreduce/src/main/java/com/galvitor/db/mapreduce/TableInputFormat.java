/*
 * Feeds a Hadoop MapReduce job with documents read from a table. setConf opens the table named by
 * INPUT_TABLE, applies read options and decodes an optional Base64 condition. getSplits asks the
 * table for its tablets under that condition and turns each one into a split, and
 * createRecordReader binds a reader to the same table and to the split's condition. setConf must
 * run before the other two, because both use the table handle and condition it stores.
 * Stream-backed tables are split by MarlinSplitter instead.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.mapreduce.impl.MarlinSplitter;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.util.ByteBufs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableInputFormat extends InputFormat<Value, Document> implements Configurable {

  static final Logger LOG = LoggerFactory.getLogger(TableInputFormat.class);

  /**
   * Created on the first createRecordReader call and reused by every later call on this instance,
   * so each call reconfigures this same object.
   */
  private TableRecordReader recordReader = null;

  protected MapRDBTableImpl jTable;
  /**
   * Taken from the table descriptor in setConf; when true, getSplits hands the tablets to
   * MarlinSplitter.
   */
  private boolean isMarlin;
  /**
   * Job-wide filter decoded from COND_OBJ; it stays null when that key is absent and is then
   * passed to getTabletInfos as null.
   */
  protected ConditionImpl cond = null;

  public static final String INPUT_TABLE = "maprdb.mapreduce.inputtable";
  public static final String FIELD_PATH = "maprdb.mapreduce.fieldpath";
  /**
   * Holds the serialized condition as Base64 text, which setConf decodes and parses.
   */
  public static final String COND_OBJ = "maprdb.mapreduce.condition";
  public static final String START_ROW = "maprdb.mapreduce.getall.startrow";
  public static final String STOP_ROW = "maprdb.mapreduce.getall.stoprow";
  public static final String EXCLUDE_EMBEDDEDFAMILY = "maprdb.exclude.embedded";
  public static final String GET_DELETES = "maprdb.get.deletes";
  public static final String READ_ALL_CFS = "maprdb.read.all.cfs";

  private Configuration conf;

  public Configuration getConf() {
    return conf;
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
    // The job condition goes to getTabletInfos, and each returned tablet carries its own
    // condition, which its split passes on to the reader.
    TabletInfo[] tablets = jTable.getTabletInfos(cond);
    if (isMarlin) {
      return MarlinSplitter.getMarlinSplits(jTable.getName(), tablets);
    }
    List<InputSplit> splits = new ArrayList<InputSplit>();
    // Only numbers splits in the debug log, starting at 1; three tablets log as 1, 2 and 3.
    int i = 1;

    for (TabletInfo tab : tablets) {
      ConditionImpl tabCond = (ConditionImpl) tab.getCondition();
      TabletInfoImpl tabInfoImpl = (TabletInfoImpl) tab;
      // Each split records the table name, the tablet's condition, its locations and its estimated
      // size.
      TableSplit split =
          new TableSplit(jTable.getName(), tabCond, tab.getLocations(),
              tabInfoImpl.getInternalEstimatedSize());

      splits.add(split);
      LOG.debug("getSplits: split -> " + i + " -> " + split);

      i++;
    }
    return splits;
  }

  @Override
  public RecordReader<Value, Document> createRecordReader(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {

    // Uses the task's configuration rather than the one given to setConf, so FIELD_PATH is read
    // per task.
    Configuration conf = context.getConfiguration();
    TableSplit jSplit = (TableSplit) split;

    if (recordReader == null) {
      recordReader = new TableRecordReader();
    }

    recordReader.setTable(jTable);

    ConditionImpl tabletInfoCond = (ConditionImpl) jSplit.getCondition();

    // A null split condition leaves the shared reader with whatever condition an earlier call gave
    // it.
    if (tabletInfoCond != null) {
      recordReader.setCondition(tabletInfoCond);
    }


    // The value is a comma-separated list that the reader splits into paths; "a,b.c" becomes two
    // paths.
    if (conf.get(TableInputFormat.FIELD_PATH) != null) {
      recordReader.setFieldPath(conf.get(TableInputFormat.FIELD_PATH));
    }

    return recordReader;
  }

  @Override
  public void setConf(Configuration configuration) {
    this.conf = configuration;
    // When this key is absent, no table is opened and none of the options below are set.
    String tableName = conf.get(TableInputFormat.INPUT_TABLE);
    try {
      if (tableName != null) {
        jTable = (MapRDBTableImpl) MapRDBImpl.getTable(conf, new Path(tableName));
        // Only the key's presence counts, so any value, even "false", turns timestamp preservation
        // on.
        if (conf.get("preserve.ts") != null) {
          jTable.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
        }

        // Defaults when keys are unset: deletes and the embedded-family exclusion are off,
        // EXCLUDEID is off, and all column families are read.
        jTable.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, conf.getBoolean(TableInputFormat.GET_DELETES, false));
        jTable.setPrivateOption(BaseJsonTable.TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY, conf.getBoolean(TableInputFormat.EXCLUDE_EMBEDDEDFAMILY, false));
        // Read from the literal key "EXCLUDEID" rather than from a constant of this class.
        jTable.setOption(Table.TableOption.EXCLUDEID, conf.getBoolean("EXCLUDEID", false));
        jTable.setPrivateOption(BaseJsonTable.TablePrivateOption.READ_ALL_CFS, conf.getBoolean(TableInputFormat.READ_ALL_CFS, true));
      }
    } catch (Exception e) {
      // Open failures are logged and rethrown, so a bad table name shows its real cause.
      LOG.error(e.getMessage());
      throw new RuntimeException(e);
    }

    // Runs after the try block, using the handle opened above.
    isMarlin = ((TableDescriptorImpl) jTable.getTableDescriptor()).isStream();

    if (conf.get(TableInputFormat.COND_OBJ) != null) {
      String conditionString = conf.get(TableInputFormat.COND_OBJ);
      // The text is Base64-decoded to bytes, wrapped in a buffer and parsed back into a condition.
      cond = ConditionImpl.parseFrom(ByteBufs.wrap(Base64.decodeBase64(conditionString)));
    }
  }
}
