// Stand-in for the host store's client Scan: row range, columns, filter and attributes of a read.
package org.apache.hadoop.hbase.client;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

public class Scan {
  private byte[] startRow = HConstants.EMPTY_START_ROW;
  private byte[] stopRow = HConstants.EMPTY_END_ROW;
  private final Map<byte[], NavigableSet<byte[]>> familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(Bytes.BYTES_COMPARATOR);
  private final Map<String, byte[]> attributes = new HashMap<String, byte[]>();
  private Filter filter = null;
  private int caching = -1;
  private int batch = -1;
  private boolean cacheBlocks = true;
  private boolean reversed = false;

  public Scan() {
  }

  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public Scan setStartRow(byte[] startRow) {
    this.startRow = startRow;
    return this;
  }

  public Scan setStopRow(byte[] stopRow) {
    this.stopRow = stopRow;
    return this;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  /** Selects the whole family; a family map entry of null means every column. */
  public Scan addFamily(byte[] family) {
    familyMap.put(family, null);
    return this;
  }

  public Scan addColumn(byte[] family, byte[] qualifier) {
    NavigableSet<byte[]> set = familyMap.get(family);
    if (set == null) {
      set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
      familyMap.put(family, set);
    }
    set.add(qualifier);
    return this;
  }

  public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
    return familyMap;
  }

  public byte[][] getFamilies() {
    return familyMap.keySet().toArray(new byte[0][]);
  }

  public boolean hasFamilies() {
    return !familyMap.isEmpty();
  }

  public Scan setFilter(Filter filter) {
    this.filter = filter;
    return this;
  }

  public Filter getFilter() {
    return filter;
  }

  public void setCaching(int caching) {
    this.caching = caching;
  }

  public int getCaching() {
    return caching;
  }

  public void setBatch(int batch) {
    this.batch = batch;
  }

  public int getBatch() {
    return batch;
  }

  public void setCacheBlocks(boolean cacheBlocks) {
    this.cacheBlocks = cacheBlocks;
  }

  public boolean getCacheBlocks() {
    return cacheBlocks;
  }

  public Scan setReversed(boolean reversed) {
    this.reversed = reversed;
    return this;
  }

  public boolean isReversed() {
    return reversed;
  }

  /**
   * The level is ignored and nothing is stored, while HBase's Scan keeps it as an attribute that
   * getIsolationLevel reads back.
   */
  public Scan setIsolationLevel(IsolationLevel level) {
    return this;
  }

  /** Names the indexed column whose index the read goes through; the stand-in keeps no index. */
  public void setIndexColumn(byte[] indexColumn) {
  }

  public void setAttribute(String name, byte[] value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }

  public byte[] getAttribute(String name) {
    return attributes.get(name);
  }

  public Map<String, byte[]> getAttributesMap() {
    return attributes;
  }

  /** True when the row lies in [startRow, stopRow). */
  public boolean inRange(byte[] row) {
    return Bytes.compareTo(row, startRow) >= 0
        && (stopRow.length == 0 || Bytes.compareTo(row, stopRow) < 0);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{startRow=").append(Bytes.toStringBinary(startRow))
        .append(", stopRow=").append(Bytes.toStringBinary(stopRow)).append(", families={");
    for (Map.Entry<byte[], NavigableSet<byte[]>> e : familyMap.entrySet()) {
      sb.append(Bytes.toString(e.getKey())).append(":");
      if (e.getValue() != null) {
        for (byte[] q : e.getValue()) {
          sb.append(Bytes.toString(q)).append(" ");
        }
      }
    }
    sb.append("}, filter=").append(filter).append("}");
    return sb.toString();
  }
}
