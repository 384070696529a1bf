// Stand-in for the host store's BytesResult: a constant byte value.
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.util.Bytes;

public final class BytesResult implements Result {
  private final byte[] bytes;

  private BytesResult(byte[] bytes) {
    this.bytes = bytes;
  }

  public static BytesResult getInstance(byte[] bytes) {
    return new BytesResult(bytes);
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public String toString() {
    return Bytes.toStringBinary(bytes);
  }
}
