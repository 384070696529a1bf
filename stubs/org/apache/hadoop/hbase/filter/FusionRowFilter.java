// Stand-in for the host store's FusionRowFilter: keeps rows whose key bytes at each range's offset lie within its bounds.
package org.apache.hadoop.hbase.filter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class FusionRowFilter extends Filter {
  private final ArrayList<BytesRange> ranges;

  public FusionRowFilter(List<BytesRange> ranges) throws IOException {
    if (ranges == null) {
      throw new IOException("No bytes range given");
    }
    for (BytesRange r : ranges) {
      if (r.offset < 0 || r.len < 0 || r.start == null || r.stop == null) {
        throw new IOException("Invalid bytes range " + r);
      }
    }
    this.ranges = new ArrayList<BytesRange>(ranges);
  }

  @Override
  public boolean accept(Result row) {
    byte[] key = row.getRow();
    if (key == null) {
      return false;
    }
    for (BytesRange r : ranges) {
      if (key.length < r.offset) {
        return false;
      }
      int n = Math.min(r.len, key.length - r.offset);
      if (Bytes.compareTo(key, r.offset, n, r.start, 0, r.start.length) < 0
          || Bytes.compareTo(key, r.offset, n, r.stop, 0, r.stop.length) > 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "FusionRowFilter " + ranges;
  }

  public static class BytesRange implements Serializable {
    private final int offset;
    private final int len;
    private final byte[] start;
    private final byte[] stop;

    public BytesRange(int offset, int len, byte[] start, byte[] stop) {
      this.offset = offset;
      this.len = len;
      this.start = start;
      this.stop = stop;
    }

    public int getOffset() {
      return offset;
    }

    public byte[] getStart() {
      return start;
    }

    public byte[] getStop() {
      return stop;
    }

    @Override
    public String toString() {
      return "{offset=" + offset + ", len=" + len + ", [" + Bytes.toStringBinary(start) + ", "
          + Bytes.toStringBinary(stop) + "]}";
    }
  }
}
