/*
 * Hadoop record writer that passes each key and mutation to Table.update on the table it was
 * given, and flushes that table when the task closes it.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;

import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;

/**
 * Applies each mutation to the table's row of its key.
 */
public class TableMutationRecordWriter extends RecordWriter<Value, DocumentMutation> {

  private final Table table;

  public TableMutationRecordWriter(Table table) {
    this.table = table;
  }

  @Override
  public void write(Value key, DocumentMutation mutation) {
    table.update(key, mutation);
  }

  @Override
  public void close(TaskAttemptContext context) {
    // close is the only point where this writer flushes.
    table.flush();
  }
}
