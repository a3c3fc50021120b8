/*
 * Runs one find query on a table and steps through its documents. The setters store the table,
 * condition and field paths, and initialize picks one of four find calls depending on whether a
 * condition and field paths are set. nextKeyValue then walks the stream's iterator and exposes
 * each document with its id as key, and close shuts the stream and then the table.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRecordReaderImpl {
  static final Logger LOG = LoggerFactory.getLogger(TableRecordReaderImpl.class);

  /**
   * Reset to null at the start of every nextKeyValue, so both stay null once the stream is
   * exhausted.
   */
  private Value key = null;
  private Document value = null;
  private Table jTable = null;
  private TaskAttemptContext context = null;
  DocumentStream rs = null;
  Iterator<Document> recordIterator = null;
  private QueryCondition cond = null;
  /**
   * Null means whole documents are returned.
   */
  private String[] fieldPaths = null;

  public TableRecordReaderImpl() {
  }

  public void close() {
    try {
      // Close errors are logged, not thrown; a null table shows up here as a logged
      // NullPointerException. The document stream from find is closed first.
      if (rs != null) {
        rs.close();
      }
      jTable.close();
    } catch (Exception e) {
      LOG.warn("Error closing table " + e.getMessage());
    }
  }

  public Value getCurrentKey() throws IOException, InterruptedException {
    return key;
  }

  public Document getCurrentValue() throws IOException, InterruptedException {
    return value;
  }

  public boolean nextKeyValue() throws IOException, InterruptedException {
    key = null;
    value = null;

    // recordIterator is set only by initialize, so initialize must be called first.
    if (recordIterator.hasNext()) {
      value = recordIterator.next();
      // The key is the document's own id, taken from the document itself.
      key = value.getId();

      return true;
    }

    return false;
  }

  public void initialize(InputSplit inputsplit, TaskAttemptContext taskContext)
      throws IOException, InterruptedException {

    // A null context keeps the one stored earlier.
    if (taskContext != null) {
      context = taskContext;
    }

    if (cond != null) {
      if (this.fieldPaths != null) {
        rs = jTable.find(cond, this.fieldPaths);
      } else {
        rs = jTable.find(cond);
      }
    } else {
      if (this.fieldPaths != null) {
        rs = jTable.find(this.fieldPaths);
      } else {
        rs = jTable.find();
      }
    }

    // If find returns null, recordIterator keeps its previous value.
    if (rs != null) {
      recordIterator = rs.iterator();
    }
  }

  public void setTable(Table t) {
    jTable = t;
  }

  public void setCondition(QueryCondition c) {
    this.cond = c;
  }

  public void setFieldPath(String fieldPath) {
    // Splits on commas without trimming, so "a, b" gives "a" and " b".
    this.fieldPaths = fieldPath.split(",");
  }
}
