package com.galvitor.db.mapreduce.impl;

import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * The record writers write straight to the table, so there is no task output to commit.
 */
public class TableOutputCommitter extends OutputCommitter {

  /**
   * Records go straight to the table, so there is nothing to set up.
   */
  @Override
  public void setupJob(JobContext context) {
  }

  @Override
  public void setupTask(TaskAttemptContext context) {
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context) {
    // False, so Hadoop never calls commitTask.
    return false;
  }

  @Override
  public void commitTask(TaskAttemptContext context) {
  }

  /**
   * Nothing is undone, so rows written by a failed attempt stay in the table.
   */
  @Override
  public void abortTask(TaskAttemptContext context) {
  }
}
