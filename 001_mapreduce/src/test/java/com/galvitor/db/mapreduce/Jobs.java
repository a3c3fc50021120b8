/*
 * Test helpers: a local-runner job whose scratch files go under a JUnit temporary folder, id
 * values built the way the tables store them, tables filled with numbered rows, and a full scan of
 * a table into a list.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.junit.rules.TemporaryFolder;
import org.ojai.Document;

/** Tables and local jobs for the tests. */
public class Jobs {

  public static Job job(TemporaryFolder tmp) throws IOException {
    Configuration conf = new Configuration();
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    conf.set("hadoop.tmp.dir", tmp.getRoot().getPath());
    // A 50 ms completion poll keeps waitForCompletion from idling long after a short local job
    // ends.
    conf.setInt("mapreduce.client.completion.pollinterval", 50);
    return Job.getInstance(conf);
  }

  public static KeyValue id(String id) {
    // Encoding and then decoding returns the KeyValue form, which is the class ValueSerialization
    // is tested to bring back.
    return IdCodec.decode(IdCodec.encode(id));
  }

  /** Rows k00, k01... with n the row's number and s a string. */
  public static void fill(TableDescriptor desc, IntStream ids) {
    Table t = MapRDBImpl.newAdmin().createTable(desc);
    // Two-digit padding makes key order match numeric order up to 99: 5 gives k05, which sorts
    // before k12.
    ids.forEach(i -> t.insertOrReplace(id(String.format("k%02d", i)), new DBDocumentImpl().set("n", i).set("s", "v" + i)));
  }

  public static void fill(String table, int rows) {
    fill(MapRDBImpl.newTableDescriptor(table), IntStream.range(0, rows));
  }

  public static List<Document> rows(String table) {
    List<Document> rows = new ArrayList<>();
    MapRDBImpl.getTable(table).find().forEach(rows::add);
    return rows;
  }
}
