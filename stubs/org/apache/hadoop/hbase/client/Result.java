// Stand-in for the host store's client Result: the cells of one row, sorted.
package org.apache.hadoop.hbase.client;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;

public class Result {
  private final Cell[] cells;

  private Result(Cell[] cells) {
    this.cells = cells;
  }

  public static Result create(Cell[] cells) {
    // A sorted copy is kept, while HBase's Result.create keeps the cells in the order given.
    Cell[] sorted = cells.clone();
    Arrays.sort(sorted, KeyValue.COMPARATOR);
    return new Result(sorted);
  }

  public static Result create(List<Cell> cells) {
    return create(cells.toArray(new Cell[cells.size()]));
  }

  public byte[] getRow() {
    return cells.length == 0 ? null : CellUtil.cloneRow(cells[0]);
  }

  public Cell[] rawCells() {
    return cells;
  }

  public int size() {
    return cells.length;
  }

  /** The value of the first cell of the column, or null. */
  public byte[] getValue(byte[] family, byte[] qualifier) {
    for (Cell c : cells) {
      if (CellUtil.matchingColumn(c, family, qualifier)) {
        return CellUtil.cloneValue(c);
      }
    }
    return null;
  }

  public CellScanner cellScanner() {
    return CellUtil.createCellScanner(cells);
  }

  @Override
  public String toString() {
    return "keyvalues=" + Arrays.toString(cells);
  }
}
