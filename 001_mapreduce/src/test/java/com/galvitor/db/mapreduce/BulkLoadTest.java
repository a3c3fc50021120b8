/*
 * Tests BulkLoadOutputFormat and BulkLoadRecordWriter against local tables. One test runs two jobs
 * into the same bulk table, the second with one reducer per tablet, and checks the merged rows.
 * The other drives the writer by hand to show that a bulk-load table holds writes until close,
 * while a normal table takes them at once.
 */
package com.galvitor.db.mapreduce;

import static com.galvitor.db.mapreduce.Jobs.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Admin;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.fs.jni.NativeTable;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.Document;

/** BulkLoadOutputFormat keeps its first table for the whole JVM, so every job here loads "/bulk". */
public class BulkLoadTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reads the source table and writes into "/bulk"; the reducer count is left to the caller.
   */
  private Job bulkJob(String source) throws IOException {
    Job job = Jobs.job(tmp);
    MapRDBMapReduceUtil.configureTableInputFormat(job, source);
    MapRDBMapReduceUtil.setMapOutputKeyValueClass(job);
    job.setOutputFormatClass(BulkLoadOutputFormat.class);
    // A name built at run time, as from a command line.
    job.getConfiguration().set(BulkLoadOutputFormat.OUTPUT_TABLE, new String("/bulk"));
    return job;
  }

  private static List<Integer> numbers(String table) {
    return Jobs.rows(table).stream().map(d -> d.getInt("n")).collect(Collectors.toList());
  }

  @Test
  public void createsTheTableThenLoadsThroughThePartitioner() throws Exception {
    // A small split threshold makes the 20-row tables span several tablets, which the reducers > 2
    // check needs.
    System.setProperty(NativeTable.SPLIT_ROWS, "4");
    Jobs.fill(MapRDBImpl.newTableDescriptor("/even"), IntStream.range(0, 20).map(i -> 2 * i));
    Jobs.fill(MapRDBImpl.newTableDescriptor("/odd"), IntStream.range(0, 20).map(i -> 2 * i + 1));
    // The first job runs before "/bulk" exists and leaves it as a bulk-load table holding the even
    // rows.
    assertTrue(bulkJob("/even").waitForCompletion(false));
    MapRDBTableImpl bulk = (MapRDBTableImpl) MapRDBImpl.getTable("/bulk");
    assertTrue(bulk.getTableDescriptor().isBulkLoad());
    assertEquals(numbers("/even"), numbers("/bulk"));

    Job job = bulkJob("/odd");
    // The returned count equals the number of tablets in "/bulk" and then becomes the reduce task
    // count.
    int reducers = MapRDBMapReduceUtil.configurePartitioner(job, "/bulk");
    assertEquals(bulk.getTabletInfos().length, reducers);
    assertTrue(reducers > 2);
    job.setNumReduceTasks(reducers);
    assertTrue(job.waitForCompletion(false));
    // Keys are zero-padded from k00 to k39, so key order equals numeric order and the evens and
    // odds interleave into 0..39.
    assertEquals(IntStream.range(0, 40).boxed().collect(Collectors.toList()), numbers("/bulk"));
  }

  private static Document doc(int n) {
    return new DBDocumentImpl().set("n", n);
  }

  @Test
  public void writerSkipsDuplicatesRefusesUnsortedKeysAndReadsAndPutsDirectly() throws Exception {
    Admin admin = MapRDBImpl.newAdmin();
    admin.createTable(MapRDBImpl.newTableDescriptor("/loaded").setBulkLoad(true));
    BulkLoadRecordWriter w = new BulkLoadRecordWriter(new Configuration(), new Path("/loaded"));
    // A second write to key "b" is dropped, so n = 1 survives, and key "a" after "b" is refused.
    w.write(id("b"), doc(1));
    w.write(id("b"), doc(2));
    assertThrows(IOException.class, () -> w.write(id("a"), doc(3)));
    // An increment is refused while setOrReplace is accepted, and nothing shows in the table until
    // close.
    assertThrows(IOException.class, () -> w.write(id("c"), new MutationImpl().increment("n", 1)));
    w.write(id("c"), new MutationImpl().setOrReplace("n", 4));
    assertEquals(List.of(), numbers("/loaded"));
    w.close(null);
    assertEquals(List.of(1, 4), numbers("/loaded"));

    // On a table without bulk load, the same writer applies rows directly: out-of-order keys are
    // accepted and show before close, scanned as a (6) then z (5).
    admin.createTable(MapRDBImpl.newTableDescriptor("/direct"));
    BulkLoadRecordWriter d = new BulkLoadRecordWriter(new Configuration(), new Path("/direct"));
    d.write(id("z"), doc(5));
    d.write(id("a"), new MutationImpl().setOrReplace("n", 6));
    assertEquals(List.of(6, 5), numbers("/direct"));
    d.close(null);
  }
}
