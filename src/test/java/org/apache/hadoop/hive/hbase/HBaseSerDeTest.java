/*
 * Tests HBaseSerDe along three paths. The first is a full write and a pushed-filter read through
 * the storage handler, on a table flagged with HBASE_TABLE_HYPERBASE. The second deserializes a
 * stored row of date, decimal and varchar columns into JSON through the serde's own object
 * inspector. The third serializes a map column mapped with the #b suffix and checks the stored
 * bytes. The Exprs helpers build the handler, properties, jobs and rows, so each test only states
 * its mapping, column names and types.
 */
package org.apache.hadoop.hive.hbase;

import static org.apache.hadoop.hive.hbase.Exprs.func;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HBaseSerDeTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void valuesOfTheStoresOwnTableMeetThePushedConstant() throws Exception {
    HiveConf conf = new HiveConf();
    HBaseStorageHandler handler = Exprs.handler(conf, folder.getRoot());
    Exprs.createTable(handler, "own", ":key,f:c", false);
    // Flags the table as the store's own, the case in which this test checks the pushed filter.
    Properties table = Exprs.properties("default.own", ":key,f:c", "key,c", "string,int",
        HBaseSerDe.HBASE_TABLE_HYPERBASE, "true");
    Exprs.write(conf, handler, table, Arrays.asList("r1", 5), Arrays.asList("r2", 6));
    JobConf job = Exprs.job(conf, handler, table, true);
    // Pushes c = 5 as the serialized filter expression, which the read must honour.
    job.set(TableScanDesc.FILTER_EXPR_CONF_STR, Utilities.serializeExpression(
        func(new GenericUDFOPEqual(), new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, "c", "t", false), 5)));
    // Of r1 holding 5 and r2 holding 6, only r1 matches.
    assertEquals(Arrays.asList("{\"key\":\"r1\",\"c\":5}"), Exprs.read(handler, job, table));
  }

  @Test
  public void eachTypeComesBackAsTheObjectItsInspectorTakes() throws Exception {
    HBaseSerDe serde = Exprs.serde(new HiveConf(),
        Exprs.properties("t", Exprs.MAPPING, Exprs.COLUMNS, "date,decimal,varchar(5)"));
    // The stored decimal text 1.50 comes back as 1.5, so the value is parsed rather than passed
    // through as text.
    assertEquals("{\"key\":\"2026-12-12\",\"c\":1.5,\"d\":\"abc\"}", SerDeUtils.getJSONString(
        serde.deserialize(new ResultWarpper(Exprs.row("2026-12-12", "1.50", "abc"))), serde.getObjectInspector()));
  }

  @Test
  public void aBinaryMapColumnIsWrittenBinary() throws Exception {
    HBaseSerDe serde = Exprs.serde(new HiveConf(), Exprs.properties("t", ":key,g:#b", "key,m", "string,map<string,int>"));
    Mutation put = ((HBaseWritableWarpper.MutationWarpper) serde.serialize(
        Arrays.asList("r", Collections.singletonMap("a", 1)), serde.getObjectInspector())).getMutation();
    // The map value 1 is stored in family g as the four-byte int from Bytes.toBytes(1), not as the
    // string 1.
    assertArrayEquals(Bytes.toBytes(1), CellUtil.cloneValue(put.getFamilyCellMap().get(Bytes.toBytes("g")).get(0)));
  }
}
