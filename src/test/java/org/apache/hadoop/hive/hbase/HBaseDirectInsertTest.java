/*
 * Tests HBaseDirectInsert against a store kept in a per-test temporary folder. One test creates
 * family f in table t, runs a single insert statement and scans the rows back. The other runs an
 * insert with no table created and expects an IOException with an exact message. Both build their
 * configuration through store(), so each points the store at its own empty folder.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HBaseDirectInsertTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Points hbase.rootdir at the rule's folder, which is new for each test, so no table or file
   * carries over between tests.
   */
  private Configuration store() {
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.rootdir", folder.getRoot().toURI().toString());
    return conf;
  }

  @Test
  public void insertsOneRowAGroupOfValues() throws IOException {
    Configuration conf = store();
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("t"));
    desc.addFamily(new HColumnDescriptor("f"));
    new HBaseAdmin(conf).createTable(desc);

    // The asserts below show this one statement yields two rows, keyed 1 and 2, in family f.
    new HBaseDirectInsert("fastinsert t (key,f:q1,f:q2)(3,6,6)(intstringstring)(1,4,3)(1abcdxyz)(1,4,4)(2efghnull)",
        conf).doInsert();

    List<Result> rows = new ArrayList<Result>();
    // A scan returns rows in ascending key order, so index 0 is key 1 and index 1 is key 2.
    for (Result r : new HTable(conf, "t").getScanner(new Scan())) {
      rows.add(r);
    }
    assertEquals(2, rows.size());
    byte[] f = Bytes.toBytes("f");
    assertArrayEquals(Bytes.toBytes("1"), rows.get(0).getRow());
    assertArrayEquals(Bytes.toBytes("abcd"), rows.get(0).getValue(f, Bytes.toBytes("q1")));
    assertArrayEquals(Bytes.toBytes("xyz"), rows.get(0).getValue(f, Bytes.toBytes("q2")));
    assertArrayEquals(Bytes.toBytes("2"), rows.get(1).getRow());
    assertArrayEquals(Bytes.toBytes("efgh"), rows.get(1).getValue(f, Bytes.toBytes("q1")));
    // Row 2 has no q2 cell at all, so getValue returns null rather than an empty array.
    assertNull(rows.get(1).getValue(f, Bytes.toBytes("q2")));
  }

  @Test
  public void missingTableFailsBeforeWriting() throws IOException {
    Configuration conf = store();
    try {
      new HBaseDirectInsert("fastinsert t (key,f:q1)(3,6)(intstring)(1,4)(1abcd)", conf).doInsert();
      fail();
    } catch (IOException e) {
      assertEquals("Table t not found in hbase", e.getMessage());
    }
    // An empty root shows the failure came before anything was written to the store.
    assertEquals(0, folder.getRoot().list().length);
  }
}
