/*
 * Creates an eight-row source table and an empty bulk-load table, runs a local MapReduce job that
 * copies the first into the second, and prints every copied row as JSON. No mapper or reducer
 * class is set, so Hadoop's default identity classes pass each row unchanged from the table input
 * format to BulkLoadOutputFormat.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.mapreduce.Job;
import org.ojai.Document;

/**
 * Copies a table into a new bulk-load table through Hadoop's local job runner and prints the copy.
 */
public class BulkCopyExample {

  public static void main(String[] args) throws Exception {
    Table source = MapRDBImpl.newAdmin().createTable(MapRDBImpl.newTableDescriptor("/example/users"));
    for (int i = 0; i < 8; i++) {
      source.insertOrReplace(IdCodec.decode(IdCodec.encode("user" + i)),
          new DBDocumentImpl().set("name", "User " + i).set("visits", 3 * i));
    }
    MapRDBImpl.newAdmin().createTable(MapRDBImpl.newTableDescriptor("/example/copy").setBulkLoad(true));

    File tmp = Files.createTempDirectory("bulkcopy").toFile();
    Configuration conf = new Configuration();
    // Runs the job inside this JVM on the local file system, with scratch files under the
    // temporary folder.
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    conf.set("hadoop.tmp.dir", tmp.getPath());
    conf.setInt("mapreduce.client.completion.pollinterval", 100);
    Job job = Job.getInstance(conf, "bulk copy");
    MapRDBMapReduceUtil.configureTableInputFormat(job, "/example/users");
    MapRDBMapReduceUtil.setMapOutputKeyValueClass(job);
    // configurePartitioner returns the reducer count it chose for the destination table, and that
    // count becomes the job's number of reduce tasks.
    job.setNumReduceTasks(MapRDBMapReduceUtil.configurePartitioner(job, "/example/copy"));
    job.setOutputFormatClass(BulkLoadOutputFormat.class);
    job.getConfiguration().set(BulkLoadOutputFormat.OUTPUT_TABLE, "/example/copy");
    boolean done = job.waitForCompletion(false);
    // The scratch folder is removed before the result is checked, so a failed job does not leave
    // it behind.
    FileUtil.fullyDelete(tmp);
    // Stops the local job runner's metrics timer, which would keep the JVM waiting.
    DefaultMetricsSystem.shutdown();
    if (!done) {
      throw new IllegalStateException("The bulk copy failed");
    }
    for (Document row : MapRDBImpl.getTable("/example/copy").find()) {
      System.out.println(row.asJsonString());
    }
  }
}
