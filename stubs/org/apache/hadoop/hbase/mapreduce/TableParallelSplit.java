// Stand-in for the host store's TableParallelSplit: a row range of a table made of sub-ranges that
// the host reads in parallel.
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapred.InputSplit;

public class TableParallelSplit extends TableSplit implements InputSplit {
  private List<Pair<byte[], byte[]>> subSplits = new ArrayList<Pair<byte[], byte[]>>();

  public TableParallelSplit() {
  }

  public TableParallelSplit(TableName table, byte[] startRow, byte[] endRow, String location) {
    super(table, startRow, endRow, location);
  }

  public List<Pair<byte[], byte[]>> getSubSplits() {
    return subSplits;
  }

  public void setSubSplits(List<Pair<byte[], byte[]>> subSplits) {
    this.subSplits = subSplits;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    super.write(out);
    out.writeInt(subSplits.size());
    for (Pair<byte[], byte[]> p : subSplits) {
      Bytes.writeByteArray(out, p.getFirst());
      Bytes.writeByteArray(out, p.getSecond());
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    subSplits = new ArrayList<Pair<byte[], byte[]>>();
    for (int n = in.readInt(); n > 0; n--) {
      subSplits.add(new Pair<byte[], byte[]>(Bytes.readByteArray(in), Bytes.readByteArray(in)));
    }
  }
}
