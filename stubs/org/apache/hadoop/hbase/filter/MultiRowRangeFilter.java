// Stand-in for the host store's MultiRowRangeFilter: keeps rows whose key lies in one of the ranges.
package org.apache.hadoop.hbase.filter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class MultiRowRangeFilter extends Filter {
  private final ArrayList<RowKeyRange> ranges;

  public MultiRowRangeFilter(List<RowKeyRange> ranges) throws IOException {
    if (ranges == null || ranges.isEmpty()) {
      throw new IOException("No row key range given");
    }
    this.ranges = new ArrayList<RowKeyRange>(ranges);
    for (RowKeyRange r : this.ranges) {
      if (r.stopRow.length > 0 && Bytes.compareTo(r.startRow, r.stopRow) > 0) {
        throw new IOException("Invalid range " + r);
      }
    }
    // This only sorts by start row, whereas HBase's MultiRowRangeFilter also merges overlapping
    // ranges into one. Here accept tries every range, so the rows kept come out the same.
    Collections.sort(this.ranges);
  }

  @Override
  public boolean accept(Result row) {
    byte[] key = row.getRow();
    if (key == null) {
      return false;
    }
    for (RowKeyRange r : ranges) {
      if (Bytes.compareTo(key, r.startRow) >= 0
          && (r.stopRow.length == 0 || Bytes.compareTo(key, r.stopRow) < 0)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "MultiRowRangeFilter " + ranges;
  }

  public static class RowKeyRange implements Comparable<RowKeyRange>, Serializable {
    private final byte[] startRow;
    private final byte[] stopRow;

    public RowKeyRange(byte[] startRow, byte[] stopRow) {
      this.startRow = startRow == null ? new byte[0] : startRow;
      this.stopRow = stopRow == null ? new byte[0] : stopRow;
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public byte[] getStopRow() {
      return stopRow;
    }

    @Override
    public int compareTo(RowKeyRange o) {
      return Bytes.compareTo(startRow, o.startRow);
    }

    @Override
    public String toString() {
      return "[" + Bytes.toStringBinary(startRow) + ", " + Bytes.toStringBinary(stopRow) + ")";
    }
  }
}
