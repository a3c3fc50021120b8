package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;

import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Writes each document to the table under its key, replacing any row there.
 */
public class TableRecordWriter extends RecordWriter<Value, Document> {

  private final Table table;

  public TableRecordWriter(Table table) {
    this.table = table;
  }

  /**
   * An existing row under the key is replaced as a whole, not merged.
   */
  @Override
  public void write(Value key, Document doc) {
    table.insertOrReplace(key, doc);
  }

  @Override
  public void close(TaskAttemptContext context) {
    // Flushed when the task closes, so all of its writes are sent before the task counts as done.
    table.flush();
  }
}
