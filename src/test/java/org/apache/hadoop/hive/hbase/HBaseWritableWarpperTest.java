/*
 * Checks that the Writable wrappers for a Result and a Mutation read back what they wrote.
 * roundTrip serializes one wrapper into a buffer and reads it into a fresh one. cells renders a
 * mutation as a string so that two mutations can be compared.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos.MutationProto.MutationType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

public class HBaseWritableWarpperTest {
  private static final byte[] ROW = Bytes.toBytes("r");
  private static final byte[] F = Bytes.toBytes("f");

  /**
   * Reads only getLength() bytes, since the buffer's backing array may be longer than what was
   * written.
   */
  private static <T extends Writable> T roundTrip(Writable in, T out) throws IOException {
    DataOutputBuffer buffer = new DataOutputBuffer();
    in.write(buffer);
    DataInputBuffer input = new DataInputBuffer();
    input.reset(buffer.getData(), buffer.getLength());
    out.readFields(input);
    return out;
  }

  /**
   * Starts with the class name, so a Put and a Delete holding the same cells still compare
   * unequal; families follow the map's order.
   */
  private static String cells(Mutation m) {
    StringBuilder sb = new StringBuilder(m.getClass().getSimpleName());
    for (java.util.List<Cell> cells : m.getFamilyCellMap().values()) {
      sb.append(cells);
    }
    return sb.toString();
  }

  @Test
  public void resultAndMutationSurviveWriteAndRead() throws IOException {
    // Two cells in one family, with distinct qualifiers, timestamps and values.
    Result r = Result.create(Arrays.<Cell>asList(new KeyValue(ROW, F, Bytes.toBytes("a"), 5L, Bytes.toBytes("x")),
        new KeyValue(ROW, F, Bytes.toBytes("b"), 6L, Bytes.toBytes("y"))));
    Result back = roundTrip(new HBaseWritableWarpper.ResultWarpper(r), new HBaseWritableWarpper.ResultWarpper())
        .getResult();
    // The read-back cells must match in order, not just as a set.
    assertEquals(Arrays.asList(r.rawCells()), Arrays.asList(back.rawCells()));
    assertTrue(Bytes.equals(Bytes.toBytes("y"), back.getValue(F, Bytes.toBytes("b"))));

    // Spans two families at timestamp 8, with a column delete in f and a family delete in g.
    Delete delete = new Delete(ROW, 8L).deleteColumns(F, Bytes.toBytes("a")).deleteFamily(Bytes.toBytes("g"));
    Mutation m = roundTrip(new HBaseWritableWarpper.MutationWarpper(MutationType.DELETE, delete),
        new HBaseWritableWarpper.MutationWarpper()).getMutation();
    assertEquals(cells(delete), cells(m));
  }
}
