/*
 * Tests HiveHBaseTableInputFormat end to end against one store shared by the whole class.
 * getSplits takes the pushed filter expression, the row key widths and the column mapping from the
 * job and sets the scan bounds; the record readers then return only matching rows, which readAll
 * gathers as key=values strings. Further tests check that one format instance keeps each job's
 * analysis apart, that a split keeps the job's input path, and that a key-only projection still
 * returns whole rows. Two failure cases must each end in an IOException.
 */
package org.apache.hadoop.hive.hbase;

import static org.apache.hadoop.hive.hbase.Exprs.and;
import static org.apache.hadoop.hive.hbase.Exprs.col;
import static org.apache.hadoop.hive.hbase.Exprs.func;
import static org.apache.hadoop.hive.hbase.Exprs.key;
import static org.apache.hadoop.hive.hbase.Exprs.like;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.Path;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.filter.predicate.SecondaryIndexPredicateAnalyzer;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiveHBaseTableInputFormatTest {
  /** One store for the class: the plug-in caches its connection per process. */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private final HiveConf conf = new HiveConf();
  private HBaseStorageHandler handler;

  @Before
  public void setUp() {
    // Each test gets a new handler, but all of them share the class folder and so the same store.
    handler = Exprs.handler(conf, folder.getRoot());
  }

  @Test
  public void pushedPredicateBoundsTheScanAndFiltersTheRows() throws Exception {
    JobConf job = Exprs.scanJob(folder.getRoot(), "pushdown");
    // Two key parts, a and b, one byte each.
    job.set(HBaseSerDe.HBASE_ROWKEY_WIDTH, "1,1");
    job.setBoolean(HiveConf.ConfVars.HBASE_FUSIONROW_FILTER.varname, true);

    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("pushdown"));
    desc.addFamily(new HColumnDescriptor("f"));
    // Splits the table at x|n, so the matching rows sit in two regions and the read crosses a
    // split.
    new HBaseAdmin(job).createTable(desc, new byte[][] { Bytes.toBytes("x|n") });
    HTable table = new HTable(job, "pushdown");
    // Only x|m and x|z meet all four conditions. x|n fails the like, x|p has d = 3, x|a has b
    // below m, and y|m and w|q have a other than x.
    String[][] rows = { { "x|m", "abc", "1" }, { "x|z", "abx", "2" }, { "x|n", "zab", "1" }, { "x|p", "ab", "3" },
        { "x|a", "abc", "1" }, { "y|m", "abc", "1" }, { "w|q", "abc", "2" } };
    List<Put> puts = new ArrayList<Put>();
    for (String[] r : rows) {
      puts.add(new Put(Bytes.toBytes(r[0])).add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes(r[1]))
          .add(Bytes.toBytes("f"), Bytes.toBytes("d"), Bytes.toBytes(r[2])));
    }
    table.put(puts);

    ExprNodeDesc predicate = and(func(new GenericUDFOPEqual(), key("a"), "x"),
        func(new GenericUDFOPEqualOrGreaterThan(), key("b"), "m"), like(col("c"), "ab%"),
        func(new GenericUDFIn(), col("d"), "1", "2"));
    HiveHBaseTableInputFormat format = new HiveHBaseTableInputFormat();
    // A null residual means the analyzer takes the whole predicate, so Hive has nothing left to
    // filter after the read.
    assertNull(new SecondaryIndexPredicateAnalyzer(Exprs.flatten("1,1"), format, job, false)
        .analyzePredicate(predicate, new ArrayList<IndexSearchCondition>()));
    job.set(TableScanDesc.FILTER_EXPR_CONF_STR, Utilities.serializeExpression(predicate));

    List<String> keys = Exprs.readAll(format, format.getSplits(job, 1), job);
    // The scan starts at the lower bound x|m, built from a = x and b >= m.
    assertEquals("x|m", Bytes.toString(format.getScan().getStartRow()));
    // The stop row is x with its byte raised by one, which gives y, so every key with a = x is
    // covered.
    assertEquals("y", Bytes.toString(format.getScan().getStopRow()));
    assertEquals(Arrays.asList("x|m=abc,1", "x|z=abx,2"), keys);
  }

  /** A table of the handler holding row r1 with c = v, and the job of its read with c = 'v' pushed. */
  private JobConf readOfCIsV(String name, String mapping) throws Exception {
    // Creates the store table and writes one row before the job is built, so the read has data to
    // match.
    Exprs.createTable(handler, name, mapping, false);
    Properties table = Exprs.properties("default." + name, mapping, "key,c", "string,string");
    Exprs.write(conf, handler, table, Arrays.asList("r1", "v"));
    JobConf job = Exprs.job(conf, handler, table, true);
    job.set(TableScanDesc.FILTER_EXPR_CONF_STR, Utilities.serializeExpression(
        func(new GenericUDFOPEqual(), col("c"), "v")));
    return job;
  }

  @Test
  public void eachJobsPredicateIsAnalyzedAgainstItsOwnColumns() throws Exception {
    // The two tables put column c in different families, f and h.
    JobConf ta = readOfCIsV("ta", ":key,f:c");
    JobConf tb = readOfCIsV("tb", ":key,h:c");
    HiveHBaseTableInputFormat format = new HiveHBaseTableInputFormat();
    // One format instance reads both jobs; a correct second result shows the first job's columns
    // did not carry over.
    assertEquals(Arrays.asList("r1=v"), Exprs.readAll(format, format.getSplits(ta, 1), ta));
    assertEquals(Arrays.asList("r1=v"), Exprs.readAll(format, format.getSplits(tb, 1), tb));
  }

  @Test
  public void aSplitCarriesTheJobsInputPath() throws Exception {
    JobConf job = readOfCIsV("paths", ":key,f:c");
    // The split's path must equal the first input path of the job.
    FileInputFormat.setInputPaths(job, new Path("/warehouse/paths"));
    assertEquals(FileInputFormat.getInputPaths(job)[0],
        ((HBaseSplit) new HiveHBaseTableInputFormat().getSplits(job, 1)[0]).getPath());
  }

  @Test
  public void keyOnlyReadOfTheStoresOwnTableGivesEveryKey() throws Exception {
    Exprs.createTable(handler, "own", ":key,f:c", false);
    // Flagged as the store's own table, the case in which the key-only read is checked.
    Properties table = Exprs.properties("default.own", ":key,f:c", "key,c", "string,string",
        HBaseSerDe.HBASE_TABLE_HYPERBASE, "true");
    Exprs.write(conf, handler, table, Arrays.asList("r1", "a"), Arrays.asList("r2", "b"));
    JobConf job = Exprs.job(conf, handler, table, true);
    // Projects only column 0, the key.
    ColumnProjectionUtils.setReadColumnIDs(job, Arrays.asList(0));
    // Both rows still come back, with c filled in as well.
    assertEquals(Arrays.asList("{\"key\":\"r1\",\"c\":\"a\"}", "{\"key\":\"r2\",\"c\":\"b\"}"),
        Exprs.read(handler, job, table));
  }

  @Test
  public void aFailedRowReadFailsTheRead() throws Exception {
    JobConf job = readOfCIsV("broken", ":key,f:c");
    // Damages the files under the table's directory, default.broken, after the row has been
    // written.
    Exprs.breakStoreFiles(new File(folder.getRoot(), "default.broken"));
    try {
      // The read must throw rather than return fewer rows.
      Exprs.read(handler, job, Exprs.properties("default.broken", ":key,f:c", "key,c", "string,string"));
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void aReadWithoutAConnectionFails() throws Exception {
    JobConf job = Exprs.scanJob(folder.getRoot(), "noconnection");
    // Sets HIVEQUERYUSER in the job before splitting; getSplits must then throw an IOException.
    job.set(HiveConf.ConfVars.HIVEQUERYUSER.varname, "");
    try {
      new HiveHBaseTableInputFormat().getSplits(job, 1);
      fail();
    } catch (IOException expected) {
    }
  }
}
