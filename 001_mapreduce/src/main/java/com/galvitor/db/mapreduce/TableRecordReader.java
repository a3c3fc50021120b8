/*
 * Hadoop RecordReader that forwards every call to a TableRecordReaderImpl it owns. setTable,
 * setCondition and setFieldPath must be called before initialize, which starts the query using
 * those settings.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.QueryCondition;

/**
 * TableRecordReader class is an implementation of the Hadoop RecordReader interface.
 * It is responsible for reading on key/value pair from the input data split.
 */
public class TableRecordReader extends RecordReader<Value, Document> {

  /**
   * Each wrapper owns its own implementation instance, created when the wrapper is built.
   */
  private TableRecordReaderImpl recordReaderImpl = new TableRecordReaderImpl();

  /**
   * Also closes the table given to setTable; for readers from TableInputFormat, that is the
   * format's own table handle.
   */
  public void close() {
    recordReaderImpl.close();
  }

  @Override
  public Value getCurrentKey() throws IOException, InterruptedException {
    return recordReaderImpl.getCurrentKey();
  }

  @Override
  public Document getCurrentValue() throws IOException, InterruptedException {
    return recordReaderImpl.getCurrentValue();
  }

  @Override
  public void initialize(InputSplit inputsplit, TaskAttemptContext taskContext)
      throws IOException, InterruptedException {
    recordReaderImpl.initialize(inputsplit, taskContext);
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    return recordReaderImpl.nextKeyValue();
  }

  @Override
  public float getProgress() {
    // Always reports 0, however many records have been read.
    return 0;
  }

  public void setTable(Table jTable) {
    recordReaderImpl.setTable(jTable);
  }

  public void setCondition(QueryCondition c) {
    recordReaderImpl.setCondition(c);
  }

  public void setFieldPath(String fieldPath) {
    recordReaderImpl.setFieldPath(fieldPath);
  }
}
