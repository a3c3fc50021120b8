/*
 * Runs local MapReduce jobs over tables. A map-only read records what the mappers receive and
 * checks one task per tablet, key-range pruning and field projection. Other jobs copy one table
 * into another, including a grouping job with three reducers, and update rows in place through
 * mutations. A file-output job checks where TablePartitioner sends records.
 */
package com.galvitor.db.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode.RowkeyRange;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.fs.jni.NativeTable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;

public class TableJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Keeps what the record readers hand to the map tasks. */
  public static class Collect extends Mapper<Value, Document, Value, Document> {
    /**
     * Static because Hadoop builds the mapper from its class and the local runner runs it in this
     * JVM; the counter and list are thread-safe because map tasks may run on several threads.
     */
    static final AtomicInteger TASKS = new AtomicInteger();
    static final List<Document> DOCS = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void setup(Context context) {
      TASKS.incrementAndGet();
    }

    @Override
    protected void map(Value key, Document doc, Context context) {
      // Each record's key must be the id of the document that comes with it.
      assertEquals(key.getString(), doc.getIdString());
      DOCS.add(doc);
    }
  }

  /** Runs a map-only read of the table; returns its number of map tasks. */
  private int read(String table, String cond, String fields) throws Exception {
    // Reset before each run, since the collectors are shared across calls and tests.
    Collect.TASKS.set(0);
    Collect.DOCS.clear();
    Job job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, table);
    // The condition is passed as Base64 of serialized ConditionImpl bytes, and the field list
    // limits which fields come back.
    if (cond != null) {
      job.getConfiguration().set(TableInputFormat.COND_OBJ, cond);
      job.getConfiguration().set(TableInputFormat.FIELD_PATH, fields);
    }
    job.setMapperClass(Collect.class);
    // The job is map-only and its output is discarded; the documents the mappers collected are the
    // result.
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(NullOutputFormat.class);
    assertTrue(job.waitForCompletion(false));
    return Collect.TASKS.get();
  }

  private static List<String> json(List<Document> docs) {
    // Sorted because map tasks may finish in any order.
    return docs.stream().map(Document::asJsonString).sorted().collect(Collectors.toList());
  }

  @Test
  public void readsOneSplitPerTabletWithinTheConditionAndProjects() throws Exception {
    // A small split threshold makes 20 rows span more than two tablets.
    System.setProperty(NativeTable.SPLIT_ROWS, "4");
    Jobs.fill("/read", 20);
    int tablets = MapRDBImpl.getTable("/read").getTabletInfos().length;
    assertTrue(tablets > 2);
    assertEquals(tablets, read("/read", null, null));
    assertEquals(json(Jobs.rows("/read")), json(Collect.DOCS));

    // The range k05 to k12 includes its start and excludes its end, giving rows 5..11. With fields
    // "n", each row comes back as only _id and n, and tablets outside the range get no task.
    byte[] cond = new ConditionImpl(List.of(new RowkeyRange("k05".getBytes(), "k12".getBytes()))).serialize();
    assertTrue(read("/read", Base64.encodeBase64String(cond), "n") < tablets);
    assertEquals(IntStream.range(5, 12).mapToObj(i -> String.format("{\"_id\":\"k%02d\",\"n\":%d}", i, i))
        .collect(Collectors.toList()), json(Collect.DOCS));

    // A stream table also gives one map task per tablet and returns all 12 rows.
    Jobs.fill(MapRDBImpl.newTableDescriptor("/stream").setStream(true), IntStream.range(0, 12));
    assertEquals(MapRDBImpl.getTable("/stream").getTabletInfos().length, read("/stream", null, null));
    assertEquals(12, Collect.DOCS.size());

    // Configuration(false) loads no default resources; setConf reports the missing table as a
    // RuntimeException caused by TableNotFoundException.
    Configuration missing = new Configuration(false);
    missing.set(TableInputFormat.INPUT_TABLE, "/missing");
    assertTrue(assertThrows(RuntimeException.class, () -> new TableInputFormat().setConf(missing)).getCause()
        instanceof TableNotFoundException);
  }

  @Test
  public void writesEveryDocumentAndNeedsATableName() throws Exception {
    Jobs.fill("/wsrc", 30);
    MapRDBImpl.newAdmin().createTable(MapRDBImpl.newTableDescriptor("/wdst"));
    Job job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, "/wsrc");
    MapRDBMapReduceUtil.configureTableOutputFormat(job, "/wdst");
    MapRDBMapReduceUtil.setOutputKeyValueClass(job);
    assertTrue(job.waitForCompletion(false));
    // A copy with the default mapper and reducer keeps every row unchanged.
    assertEquals(Jobs.rows("/wsrc"), Jobs.rows("/wdst"));
    // Without an output table name, setConf throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new TableOutputFormat().setConf(new Configuration()));

    Jobs.fill("/orders", 50);
    MapRDBImpl.newAdmin().createTable(MapRDBImpl.newTableDescriptor("/customers"));
    job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, "/orders");
    MapRDBMapReduceUtil.configureTableOutputFormat(job, "/customers");
    MapRDBMapReduceUtil.setMapOutputKeyValueClass(job);
    job.setMapperClass(ByCustomer.class);
    job.setReducerClass(Count.class);
    job.setNumReduceTasks(3);
    assertTrue(job.waitForCompletion(false));
    // Fifty orders are grouped by n % 7: c0 gets n = 0, 7, ..., 49, which is 8 rows, and c1 to c6
    // get 7 each.
    assertEquals(IntStream.range(0, 7).boxed().collect(Collectors.toMap(c -> "c" + c, c -> c == 0 ? 8 : 7)),
        Jobs.rows("/customers").stream().collect(Collectors.toMap(Document::getIdString, d -> d.getInt("orders"))));
  }

  /** Keys each order (row n) by its customer, c0 to c6. */
  public static class ByCustomer extends Mapper<Value, Document, Value, Document> {
    @Override
    protected void map(Value key, Document doc, Context context) throws java.io.IOException, InterruptedException {
      // % binds before +, so this is "c" + (n % 7): row 23 goes to c2.
      context.write(Jobs.id("c" + doc.getInt("n") % 7), doc);
    }
  }

  public static class Count extends Reducer<Value, Document, Value, Document> {
    @Override
    protected void reduce(Value key, Iterable<Document> orders, Context context) throws java.io.IOException, InterruptedException {
      int n = 0;
      for (Document order : orders) {
        n++;
      }
      // The output row under the customer key holds only the count.
      context.write(key, new DBDocumentImpl().set("orders", n));
    }
  }

  public static class Mutate extends Mapper<Value, Document, Value, DocumentMutation> {
    @Override
    protected void map(Value key, Document doc, Context context) throws java.io.IOException, InterruptedException {
      // Every row gets t = "set", has n raised by 10 and has s removed.
      context.write(key, new MutationImpl().set("t", "set").increment("n", 10).delete("s"));
    }
  }

  @Test
  public void appliesMutationsToTheRows() throws Exception {
    Jobs.fill("/mut", 5);
    Job job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, "/mut");
    MapRDBMapReduceUtil.configureMutationOutputFormat(job, "/mut");
    job.setMapperClass(Mutate.class);
    job.setNumReduceTasks(0);
    assertTrue(job.waitForCompletion(false));
    List<Document> rows = Jobs.rows("/mut");
    assertEquals(5, rows.size());
    for (Document d : rows) {
      assertEquals("set", d.getString("t"));
      // The row number comes from the id: k03 gives 3, so n must be 13.
      assertEquals(Integer.parseInt(d.getIdString().substring(1)) + 10, d.getInt("n"));
      assertNull(d.getValue("s"));
    }
  }

  public static class ToBytes extends Mapper<Value, Document, ByteBufWritableComparable, Document> {
    @Override
    protected void map(Value key, Document doc, Context context) throws java.io.IOException, InterruptedException {
      // Each key becomes the encoded id bytes wrapped as a ByteBufWritableComparable.
      context.write(new ByteBufWritableComparable(IdCodec.encode(key)), doc);
    }
  }

  @Test
  public void tablePartitionerSendsEveryRecordToTheFirstReducer() throws Exception {
    Jobs.fill("/part", 6);
    Job job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, "/part");
    job.setMapperClass(ToBytes.class);
    job.setMapOutputKeyClass(ByteBufWritableComparable.class);
    job.setMapOutputValueClass(DBDocumentImpl.class);
    job.setPartitionerClass(TablePartitioner.class);
    job.setNumReduceTasks(3);
    File out = new File(tmp.getRoot(), "out");
    // No output format is set, so Hadoop's text output writes one part file per reducer into this
    // folder.
    FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
    assertTrue(job.waitForCompletion(false));
    // All six records land in reducer 0's file, and the other two files stay empty.
    assertEquals(6, Files.readAllLines(new File(out, "part-r-00000").toPath()).size());
    assertEquals(0, new File(out, "part-r-00001").length() + new File(out, "part-r-00002").length());
  }
}
