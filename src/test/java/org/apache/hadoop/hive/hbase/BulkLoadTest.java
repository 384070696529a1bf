/*
 * Tests the bulk-load move stage and the bulk-load row-key serde against a local HBase store kept
 * in a JUnit temporary folder. conf points hbase.rootdir into that folder. move runs a
 * BulkLoadMoveTask whose table properties name the HBase table and the tmp output path. writeFile
 * writes one-cell HFiles laid out as attempt, then family, then file. The tests check that loaded
 * rows come back in key order and tmp is removed, that a missing output is a no-op while a missing
 * table fails, and that the serde yields the expected key bytes.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.plan.LoadTableDesc;
import org.apache.hadoop.hive.ql.plan.MoveWork;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.BytesWritable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BulkLoadTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HiveConf conf() {
    HiveConf conf = new HiveConf();
    // Each test gets its own temporary folder, so the stores of different tests never share
    // tables.
    conf.set("hbase.rootdir", new File(folder.getRoot(), "store").toURI().toString());
    return conf;
  }

  /** Runs the move stage as the engine does, for the table and the output under source/tmp. */
  private int move(HiveConf conf, String table, Path source) {
    Properties props = new Properties();
    props.setProperty(HBaseSerDe.HBASE_TABLE_NAME, table);
    // The path is relative; the tests put task output under source/tmp, which is where the task
    // looks.
    props.setProperty(HiveConf.ConfVars.HYPERBASE_BULKLOAD_TMP_OUPTPUT_PATH.varname, "tmp");
    BulkLoadMoveTask task = new BulkLoadMoveTask();
    task.initialize(conf, new DriverContext());
    task.setWork(new MoveWork(new LoadTableDesc(source, new TableDesc(props))));
    // The return value is the task's exit code: the tests expect 0 on success and 1 on failure.
    return task.execute(new DriverContext());
  }

  private static void writeFile(FileSystem fs, Path path, String row, String family) throws Exception {
    HFile.Writer writer = new HFile.Writer(fs, path, 64);
    // The value is row plus family, for example "a" and "f1" give "af1", so the scan shows which
    // file each row came from.
    writer.append(new KeyValue(Bytes.toBytes(row), Bytes.toBytes(family), Bytes.toBytes("q"), Bytes.toBytes(row + family)));
    writer.close();
  }

  @Test
  public void movedTaskFilesAreLoadedIntoTheTable() throws Exception {
    HiveConf conf = conf();
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("bulk"));
    desc.addFamily(new HColumnDescriptor("f1"));
    desc.addFamily(new HColumnDescriptor("f2"));
    // The split key "m" makes two regions, so row "a" lands in the first and rows "x" and "z" in
    // the second.
    new HBaseAdmin(conf).createTable(desc, new byte[][] { Bytes.toBytes("m") });
    Path source = new Path(folder.getRoot().toURI().toString(), "src");
    Path tasks = new Path(source, "tmp/_tmp.-ext-10000");
    FileSystem fs = source.getFileSystem(conf);
    // attempt_0 holds files of both families, and attempt_1 adds a second f1 file, so the load
    // must merge several attempts and families.
    writeFile(fs, new Path(tasks, "attempt_0/f1/a0"), "a", "f1");
    writeFile(fs, new Path(tasks, "attempt_0/f2/b0"), "z", "f2");
    writeFile(fs, new Path(tasks, "attempt_1/f1/a1"), "x", "f1");

    assertEquals(0, move(conf, "bulk", source));
    List<String> values = new ArrayList<String>();
    for (Result r : new HTable(conf, "bulk").getScanner(new Scan())) {
      values.add(Bytes.toString(r.rawCells()[0].getValue()));
    }
    // The scan returns rows in key order a, x, z whatever attempt wrote them, giving af1, xf1,
    // zf2.
    assertEquals(Arrays.asList("af1", "xf1", "zf2"), values);
    // After a successful load the whole tmp folder under source is gone.
    assertFalse(source.getFileSystem(conf).exists(new Path(source, "tmp")));
    // Hadoop caches FileSystem instances and drops closed ones from the cache, so getting the same
    // instance shows the task left the shared one open.
    assertSame(fs, source.getFileSystem(conf));
  }

  @Test
  public void missingOutputChangesNothingAndAMissingTableFails() throws Exception {
    HiveConf conf = conf();
    Path source = new Path(folder.getRoot().toURI().toString(), "src");
    // With no tmp output the task succeeds, and the store folder was never created, so the store
    // was not touched.
    assertEquals(0, move(conf, "none", source));
    assertFalse(new File(folder.getRoot(), "store").exists());
    writeFile(source.getFileSystem(conf), new Path(source, "tmp/_tmp.-ext-1/attempt_0/f1/a0"), "a", "f1");
    // Once there is output to load, the absent table "none" makes the task return 1.
    assertEquals(1, move(conf, "none", source));
  }

  @Test
  public void serdeGivesTheRowKeyBytes() throws Exception {
    // Each case pairs a mapping with the key's type; the second maps the key with #b, so an int
    // key is stored in binary form.
    String[][] cases = { { ":key,f:c", "string" }, { ":key#b,f:c", "int" } };
    Object[] keys = { "k1", 7 };
    // The string key is expected as its UTF-8 bytes, and the int 7 as the four big-endian bytes
    // Bytes.toBytes gives.
    byte[][] expected = { Bytes.toBytes("k1"), Bytes.toBytes(7) };
    for (int i = 0; i < cases.length; i++) {
      Properties props = new Properties();
      props.setProperty("columns", "key,c");
      props.setProperty("columns.types", cases[i][1] + ",string");
      props.setProperty(HBaseSerDe.HBASE_COLUMNS_MAPPING, cases[i][0]);
      HyperbaseBulkLoadBinarySortableSerDe serde = new HyperbaseBulkLoadBinarySortableSerDe();
      serde.initialize(new HiveConf(), props);
      ObjectInspector oi = ObjectInspectorFactory.getStandardStructObjectInspector(Arrays.asList("key", "c"),
          Arrays.<ObjectInspector>asList(i == 0 ? PrimitiveObjectInspectorFactory.javaStringObjectInspector
              : PrimitiveObjectInspectorFactory.javaIntObjectInspector,
              PrimitiveObjectInspectorFactory.javaStringObjectInspector));
      // copyBytes trims to the written length, since a BytesWritable's backing array can be longer
      // than its data.
      BytesWritable key = (BytesWritable) serde.serialize(Arrays.asList(keys[i], "v"), oi);
      assertArrayEquals(expected[i], key.copyBytes());
    }
  }
}
