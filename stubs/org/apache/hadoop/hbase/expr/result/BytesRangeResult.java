// Stand-in for the host store's BytesRangeResult: a constant range of byte values.
package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public final class BytesRangeResult implements Result {
  private final HyperbaseProtos.Result.BytesRange range;

  private BytesRangeResult(HyperbaseProtos.Result.BytesRange range) {
    this.range = range;
  }

  public static BytesRangeResult getInstance(HyperbaseProtos.Result.BytesRange range) {
    return new BytesRangeResult(range);
  }

  public HyperbaseProtos.Result.BytesRange getBytesRange() {
    return range;
  }

  @Override
  public String toString() {
    return String.valueOf(range);
  }
}
