/*
 * Checks that HBaseColumnsParser turns a struct row key and two mapped columns into one primitive
 * column per leaf field, keyed by dotted name. Offsets, widths, types and binary flags come from
 * the mapping and the two width lists.
 */
package org.apache.hadoop.hive.hbase.hyperbase.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.junit.Test;

public class HBaseColumnsParserTest {

  /**
   * Three Hive columns, with a two-field struct key. The row-key width list gives the struct
   * fields' widths in order, and "a:10" gives column a its width.
   */
  private static Map<String, HBasePrimitiveColumn> flatten(String rowkeyWidth) throws Exception {
    Properties props = new Properties();
    props.setProperty("columns", "key,a,b");
    props.setProperty("columns.types", "struct<p:string,q:int>,string,int");
    LazySimpleSerDe.SerDeParameters params = LazySimpleSerDe.initSerdeParams(new Configuration(), props, "t");
    return new HBaseColumnsParser(HBaseSerDe.parseColumnsMapping(":key,cf:a,cf:b#b"), "string", false,
        rowkeyWidth, "a:10").flatPrimitiveColumns(params, 0);
  }

  @Test
  public void structKeyAndColumnsFlatten() throws Exception {
    Map<String, HBasePrimitiveColumn> columns = flatten("4,8");
    // The struct key yields key.p and key.q; with a and b that makes four entries.
    assertEquals(4, columns.size());
    HBasePrimitiveColumn p = columns.get("key.p");
    HBasePrimitiveColumn q = columns.get("key.q");
    assertTrue(p.isRowkey() && q.isRowkey() && p.isStructColumn());
    assertEquals(0, p.getOffset());
    assertEquals(1, q.getOffset());
    assertEquals(4, p.width());
    assertEquals(8, q.width());
    assertEquals(HBasePrimitiveColumn.Type.INT, q.getType());

    HBasePrimitiveColumn a = columns.get("a");
    assertFalse(a.isRowkey() || a.isBinary());
    assertEquals(10, a.width());
    assertEquals("cf", a.getHBaseColumnFamily());
    assertEquals("a", a.getHBaseColumn());
    assertTrue(columns.get("b").isBinary());
    // "#b" in the mapping marks b binary, and "a:10" has no entry for b, so its width is 0.
    assertEquals(0, columns.get("b").width());
  }

  @Test
  public void badRowkeyWidthListLeavesNoWidths() throws Exception {
    // Because "x" is not a number, neither field gets a width, not even p, whose own entry is
    // valid.
    Map<String, HBasePrimitiveColumn> columns = flatten("4,x");
    assertEquals(0, columns.get("key.p").width());
    assertEquals(0, columns.get("key.q").width());
  }
}
