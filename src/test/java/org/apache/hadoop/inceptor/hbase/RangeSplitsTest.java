/*
 * Checks that the HBase input formats cut tables into splits that together read each row exactly
 * once. Every table is created in HBase under a temporary root. The tests cover
 * InceptorHBaseInputFormat region splits and row-key cutters, its cogroup range splits, Hyperbase
 * splits read through HiveHBaseTableInputFormat, snapshot reads, failures when region or family
 * folders are missing, and the merging of HyperbaseTableSplit and TableParallelSplit. The
 * forty-row table "range" is built once and shared; every other test creates its own table by
 * name.
 */
package org.apache.hadoop.inceptor.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HyperbaseTableSplit;
import org.apache.hadoop.hbase.mapreduce.TableParallelSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.Exprs;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RangeSplitsTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  /**
   * Filled in createTable with twenty prefixes, a to t, each with suffixes 1 and 2: "a|1" through
   * "t|2", forty keys already in sorted order, so a sorted read can be compared with it directly.
   */
  private static final List<String> ROWS = new ArrayList<String>();

  private static JobConf job() {
    return job("range");
  }

  private static JobConf job(String table) {
    JobConf job = new JobConf(new HiveConf());
    // Tables live under the temporary folder; the family-folder test deletes a path of the form
    // table/region/family beneath it.
    job.set("hbase.rootdir", folder.getRoot().toURI().toString());
    job.set(HBaseSerDe.HBASE_TABLE_NAME, table);
    job.set(HBaseSerDe.HBASE_COLUMNS_MAPPING, ":key,f:c");
    // A small reader split size, so that the forty rows of range spread over more than two splits,
    // as the first test asserts.
    job.setInt(HiveConf.ConfVars.HYPERBASE_READER_SPLIT_SIZE.varname, 200);
    return job;
  }

  @BeforeClass
  public static void createTable() throws Exception {
    for (char prefix = 'a'; prefix <= 't'; prefix++) {
      for (int i = 1; i <= 2; i++) {
        ROWS.add(prefix + "|" + i);
      }
    }
    // Split at "k": keys a to j fall in the first region and k to t in the second.
    createTable("range", new byte[][] { Bytes.toBytes("k") }, Bytes.toByteArrays(ROWS.toArray(new String[0])));
  }

  /** A table of family f split at the given keys, with a cell in each given row. */
  private static void createTable(String name, byte[][] splitKeys, byte[][] rows) throws Exception {
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
    // 64-byte blocks, far below the 64 KB default.
    desc.addFamily(new HColumnDescriptor("f").setBlocksize(64));
    new HBaseAdmin(job()).createTable(desc, splitKeys);
    List<Put> puts = new ArrayList<Put>();
    for (byte[] row : rows) {
      puts.add(new Put(row).add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("value")));
    }
    new HTable(job(), name).put(puts);
  }

  /** A row key of an INT id and a string name, as the typed-key cutter reads it. */
  private static byte[] typedKey(int id, String name) {
    // The INTEGER encoding of the id followed directly by the KEY_STRING encoding of the name,
    // with nothing between them.
    return Bytes.add(DataType.INTEGER.encode(id), DataType.KEY_STRING.encode(name));
  }

  /** An INT id and a string name, given out of key order. */
  private static List<HBasePrimitiveColumn> keyColumns() {
    return new ArrayList<HBasePrimitiveColumn>(Arrays.asList(
        new HBasePrimitiveColumn("k2", HBasePrimitiveColumn.Type.STRING, false, true, true, 1, null, null),
        new HBasePrimitiveColumn("k1", HBasePrimitiveColumn.Type.INT, false, true, true, 0, null, null)));
  }

  /** The rows of each co-group split over the given ranges. */
  private static List<List<String>> cogroup(String table, List<Pair<byte[], byte[]>> ranges) throws Exception {
    JobConf job = job();
    List<InceptorHBaseInputFormat.InceptorRangeSplit> splits = new ArrayList<InceptorHBaseInputFormat.InceptorRangeSplit>();
    // The ranges go in as given, and splits is filled in place; the test on table range asserts
    // one split per range.
    InceptorHBaseInputFormat.getCogroupRangeSplits(splits, table, job, ranges);
    return read(splits.toArray(new InputSplit[0]), job);
  }

  /** The row keys of each split, read through the range reader. */
  private static List<List<String>> read(InputSplit[] splits, JobConf job) throws Exception {
    List<List<String>> result = new ArrayList<List<String>>();
    for (InputSplit split : splits) {
      List<String> keys = new ArrayList<String>();
      RecordReader<ImmutableBytesWritable, ResultWarpper> reader = new InceptorHBaseInputFormat().getRecordReader(split, job, null);
      ImmutableBytesWritable key = reader.createKey();
      for (ResultWarpper value = reader.createValue(); reader.next(key, value); value = reader.createValue()) {
        // Only keys are collected; values are not checked.
        keys.add(Bytes.toString(key.copyBytes()));
      }
      result.add(keys);
    }
    return result;
  }

  private static List<String> all(List<List<String>> splits) {
    List<String> keys = new ArrayList<String>();
    for (List<String> split : splits) {
      keys.addAll(split);
    }
    // Splits may come back in any order, so the keys are sorted before being compared with ROWS.
    Collections.sort(keys);
    return keys;
  }

  @Test
  public void everySplitReadsItsRowsOnce() throws Exception {
    JobConf job = job();
    List<List<String>> splits = read(new InceptorHBaseInputFormat().getSplits(job, 1), job);
    // More than two splits from two regions means the regions themselves are cut into pieces.
    assertTrue(splits.size() > 2);
    assertEquals(ROWS, all(splits));

    // With delimiter index 1, cut points follow the first field of "x|n", so the checks below
    // require each prefix letter to land in one split only.
    job.setInt(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM_INDEX.varname, 1);
    splits = read(new InceptorHBaseInputFormat().getSplits(job, 1), job);
    assertTrue(splits.size() > 2);
    assertEquals(ROWS, all(splits));
    Set<Character> prefixes = new HashSet<Character>();
    for (List<String> split : splits) {
      Set<Character> own = new HashSet<Character>();
      for (String key : split) {
        own.add(key.charAt(0));
      }
      for (Character c : own) {
        // add returns false if an earlier split already held this prefix.
        assertTrue("prefix " + c + " in two splits", prefixes.add(c));
      }
    }
  }

  @Test
  public void hyperbaseSplitsAndReadersReadEveryRowOnce() throws Exception {
    // Covers all four mixes: the Hyperbase reader on or off, and map tasks 0 or 2.
    for (boolean reader : new boolean[] { true, false }) {
      for (int mapTasks : new int[] { 0, 2 }) {
        JobConf job = job();
        job.setBoolean(HBaseSerDe.HBASE_TABLE_HYPERBASE, true);
        job.setBoolean(HiveConf.ConfVars.HYPERBASE_READER.varname, reader);
        job.setInt(HiveConf.ConfVars.HYPERBASE_SPLIT_SIZE.varname, 400);
        job.setInt(HiveConf.ConfVars.HYPERBASE_SUBSPLIT_SIZE.varname, 200);
        job.setInt(HiveConf.ConfVars.HYPERBASE_MAP_TASKS.varname, mapTasks);
        HiveHBaseTableInputFormat format = new HiveHBaseTableInputFormat();
        InputSplit[] splits = format.getSplits(job, 1);
        // With no map-task count, more than two splits come back; with 2 map tasks they are
        // grouped into at most three.
        assertTrue(mapTasks == 0 ? splits.length > 2 : splits.length <= 3);
        List<String> keys = new ArrayList<String>();
        for (String row : Exprs.readAll(format, splits, job)) {
          // readAll gives "key=value", and only the key is kept.
          keys.add(row.split("=")[0]);
        }
        Collections.sort(keys);
        assertEquals("reader " + reader + ", map tasks " + mapTasks, ROWS, keys);
      }
    }
  }

  @Test
  public void givenKeyRangesBecomeCogroupSplits() throws Exception {
    // The table's own split ranges, fetched with null as the third argument, are fed back as
    // cogroup ranges.
    List<Pair<byte[], byte[]>> ranges = InceptorHBaseInputFormat.getSplitStartEndkeys("range", job(), null);
    List<List<String>> splits = cogroup("range", ranges);
    // There is one cogroup split per range, and together they hold every row once.
    assertEquals(ranges.size(), splits.size());
    assertEquals(ROWS, all(splits));
  }

  @Test
  public void openEndedCogroupRangeReachesPastEveryRegion() throws Exception {
    // Regions split at d, m and t hold ant and cow; elk; owl; and tea, vat and zed.
    String[] rows = { "ant#1", "cow#2", "elk#3", "owl#4", "tea#5", "vat#6", "zed#7" };
    createTable("cogroup", Bytes.toByteArrays(new String[] { "d", "m", "t" }), Bytes.toByteArrays(rows));
    // Three ranges: "" to g, g to p, and p to "". The empty strings stand for the table's open
    // start and open end.
    String[] bounds = { "", "g", "p", "" };
    List<Pair<byte[], byte[]>> ranges = new ArrayList<Pair<byte[], byte[]>>();
    for (int i = 0; i < 3; i++) {
      ranges.add(new Pair<byte[], byte[]>(Bytes.toBytes(bounds[i]), Bytes.toBytes(bounds[i + 1])));
    }
    // The last range starts inside the region from m and must carry on through the region from t
    // to reach tea, vat and zed.
    assertEquals(Arrays.asList(rows), all(cogroup("cogroup", ranges)));
  }

  @Test
  public void typedKeyCutterLeavesTheTableEndOpen() throws Exception {
    // Ids 10, 40 and 70, set against split points 30 and 60, put one row in each of the three
    // regions.
    byte[][] rows = { typedKey(10, "a"), typedKey(40, "b"), typedKey(70, "c") };
    createTable("typed", new byte[][] { DataType.INTEGER.encode(30), DataType.INTEGER.encode(60) }, rows);
    JobConf job = job("typed");
    job.setInt(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM_INDEX.varname, 1);
    // Here buildCutter is given key columns; the case without them, tested below, returns null.
    InputSplit[] splits = InceptorHBaseInputFormat.getSplits(job, InceptorHBaseInputFormat.buildCutter(job, keyColumns()));
    // All three rows come back only if the last split runs to the table's end, past the region
    // that holds id 70.
    assertEquals(rows.length, all(read(splits, job)).size());
  }

  /** Ten regions in one split: the order of their names in a HashSet is all but never key order. */
  @Test
  public void splitOverManyRegionsReadsRowsInKeyOrder() throws Exception {
    String[] rows = { "a", "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9" };
    // Split points k1 to k9 give ten regions of one row each.
    createTable("order", Bytes.toByteArrays(Arrays.copyOfRange(rows, 1, rows.length)), Bytes.toByteArrays(rows));
    JobConf job = job("order");
    // The test expects the first split of this one-byte cutter to hold all ten rows, read in key
    // order across the regions.
    InputSplit[] splits = InceptorHBaseInputFormat.getSplits(job, new InceptorHBaseInputFormat.ConstatntLengthCutter(1));
    assertEquals(Arrays.asList(rows), read(splits, job).get(0));
  }

  /** A region lost between split and read: the read of the split over it fails, not ends early. */
  @Test(expected = IOException.class)
  public void aRegionLostBeforeTheReadFailsIt() throws Exception {
    createTable("lost", Bytes.toByteArrays(new String[] { "m" }), Bytes.toByteArrays(new String[] { "a", "m" }));
    JobConf job = job("lost");
    InputSplit[] splits = InceptorHBaseInputFormat.getSplits(job, new InceptorHBaseInputFormat.ConstatntLengthCutter(1));
    // getRegionNames gives region paths; the directory of the first split's second region, the one
    // holding row m, is deleted after the splits are made.
    FileUtils.deleteDirectory(new File(new Path(((InceptorHBaseInputFormat.InceptorRangeSplit) splits[0]).getRegionNames().get(1)).toUri()));
    // Only that split is read, so the expected IOException must come from the read itself.
    read(Arrays.copyOf(splits, 1), job);
  }

  @Test
  public void snapshotSplitsReadTheTableAsItWas() throws Exception {
    JobConf job = job();
    job.set(HBaseSerDe.HBASE_TABLE_NAME, "snap");
    // A snapshot id is set on the job; the splits are taken after row a is written and before row
    // b.
    job.set("hyperbase.snapshot.uuid", "s1");
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("snap"));
    desc.addFamily(new HColumnDescriptor("f"));
    new HBaseAdmin(job).createTable(desc);
    HTable table = new HTable(job, "snap");
    table.put(new Put(Bytes.toBytes("a")).add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("1")));
    InputSplit[] splits = new InceptorHBaseInputFormat().getSplits(job, 1);
    table.put(new Put(Bytes.toBytes("b")).add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("2")));
    // The read sees only a, the table as it stood when getSplits ran.
    assertEquals(Arrays.asList("a"), all(read(splits, job)));
  }

  /** The last region without one family's folder: no splits that skip it or name a deleted snapshot. */
  @Test
  public void aRegionWithoutAFamilyFolderFailsTheSplits() throws Exception {
    JobConf job = job("nofamily");
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("nofamily"));
    desc.addFamily(new HColumnDescriptor("f"));
    desc.addFamily(new HColumnDescriptor("g"));
    new HBaseAdmin(job).createTable(desc, Bytes.toByteArrays(new String[] { "m" }));
    HTable table = new HTable(job, "nofamily");
    for (String row : new String[] { "a", "n" }) {
      table.put(new Put(Bytes.toBytes(row)).add(Bytes.toBytes("f"), Bytes.toBytes("c"), Bytes.toBytes("1")));
    }
    // The second region, starting at m, which holds row n.
    String region = table.getRegionsInRange(HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW).get(1).getRegionInfo().getEncodedName();
    // Family g was never written to, and its folder is removed from this region only.
    FileUtils.deleteDirectory(new File(folder.getRoot(), "nofamily/" + region + "/g"));
    // getSplits must throw both with no snapshot id and with one, rather than return splits.
    for (String snapshot : new String[] { "", "s1" }) {
      job.set("hyperbase.snapshot.uuid", snapshot);
      try {
        new InceptorHBaseInputFormat().getSplits(job, 1);
        fail("snapshot '" + snapshot + "'");
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void cuttersCutRowKeysByTheirRules() throws Exception {
    // Fixed length 3: the shorter key "ab" gains byte 1, while the longer "abcd" keeps three bytes
    // with the last one raised by one, turning "abc" into "abd".
    assertArrayEquals(Bytes.toBytes("ab\1"), new InceptorHBaseInputFormat.ConstatntLengthCutter(3).cut(Bytes.toBytes("ab")));
    assertArrayEquals(Bytes.toBytes("abd"), new InceptorHBaseInputFormat.ConstatntLengthCutter(3).cut(Bytes.toBytes("abcd")));
    // Delimiter '_' at index 2: "a_b_c" keeps "a_b" and appends '`', the byte after '_'. "a" lacks
    // the second field, so a '_' is filled in first, giving "a_`".
    assertArrayEquals(Bytes.toBytes("a_b`"), new InceptorHBaseInputFormat.DelimiterCutter('_', 2).cut(Bytes.toBytes("a_b_c")));
    assertArrayEquals(Bytes.toBytes("a_`"), new InceptorHBaseInputFormat.DelimiterCutter('_', 2).cut(Bytes.toBytes("a")));

    JobConf job = job();
    // With no key columns there is no cutter.
    assertNull(InceptorHBaseInputFormat.buildCutter(job, null));
    job.setInt(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM_INDEX.varname, 2);
    // A typed key for 5 and "ab", followed by "zz", is cut at delimiter index 2; the test expects
    // the key's first seven bytes back.
    byte[] key = Bytes.add(typedKey(5, "ab"), Bytes.toBytes("zz"));
    assertArrayEquals(Bytes.head(key, 7), InceptorHBaseInputFormat.buildCutter(job, keyColumns()).cut(key));
  }

  @Test
  public void splitsMergeByIntervalWithinARegion() throws Exception {
    List<HyperbaseTableSplit> splits = new ArrayList<HyperbaseTableSplit>();
    // Three adjacent intervals in region A (a-b, b-c and c-d) and one, d-e, in region B.
    String[][] parts = { { "A", "a", "b" }, { "A", "b", "c" }, { "A", "c", "d" }, { "B", "d", "e" } };
    for (String[] p : parts) {
      splits.add(new HyperbaseTableSplit(p[0], Arrays.asList("localhost"), Bytes.toBytes(p[1]), Bytes.toBytes(p[2])));
    }
    List<String> merged = new ArrayList<String>();
    // At most two intervals merge, and only within one region: a-b and b-c become a-c, c-d stays
    // alone, and B's split never joins A's.
    for (HyperbaseTableSplit split : HiveHyperbaseInputFormat.splitHyperbaseSplits(splits, 2)) {
      merged.add(split.getRegionPath() + Bytes.toString(split.getStartRow()) + Bytes.toString(split.getEndRow()));
    }
    assertEquals(Arrays.asList("Aac", "Acd", "Bde"), merged);

    List<TableParallelSplit> parallel = new ArrayList<TableParallelSplit>();
    for (String[] p : parts) {
      TableParallelSplit split = new TableParallelSplit(TableName.valueOf("t"), Bytes.toBytes(p[1]), Bytes.toBytes(p[2]), "h");
      split.setSubSplits(new ArrayList<Pair<byte[], byte[]>>(Arrays.asList(
          new Pair<byte[], byte[]>(Bytes.toBytes(p[1]), Bytes.toBytes(p[2])))));
      parallel.add(split);
    }
    // Groups hold up to three sub-splits: the first three form one group ending at d, and the
    // fourth forms a group alone ending at e.
    List<TableParallelSplit> groups = HiveHyperbaseInputFormat.splitTableParalleSplits(parallel, 3);
    assertEquals(2, groups.size());
    assertEquals(3, groups.get(0).getSubSplits().size());
    assertEquals("d", Bytes.toString(groups.get(0).getEndRow()));
    assertEquals("e", Bytes.toString(groups.get(1).getEndRow()));
  }

}
