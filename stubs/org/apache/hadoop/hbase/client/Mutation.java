// Stand-in for the host store's client Mutation: a row with the cells to write, grouped by family.
package org.apache.hadoop.hbase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class Mutation {
  protected byte[] row;
  protected long ts = HConstants.LATEST_TIMESTAMP;
  protected NavigableMap<byte[], List<Cell>> familyMap = new TreeMap<byte[], List<Cell>>(Bytes.BYTES_COMPARATOR);

  public byte[] getRow() {
    return row;
  }

  public long getTimeStamp() {
    return ts;
  }

  public NavigableMap<byte[], List<Cell>> getFamilyCellMap() {
    return familyMap;
  }

  public boolean isEmpty() {
    return familyMap.isEmpty();
  }

  protected Mutation addCell(byte[] family, byte[] qualifier, long timestamp, KeyValue.Type type, byte[] value) {
    List<Cell> cells = familyMap.get(family);
    if (cells == null) {
      cells = new ArrayList<Cell>();
      familyMap.put(family, cells);
    }
    cells.add(new KeyValue(row, family, qualifier, timestamp, type, value));
    return this;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + Bytes.toStringBinary(row) + ", " + familyMap.values() + ")";
  }
}
