// Stand-in for the host store's TableRecordReader: the rows of a scan, within the split's range.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableRecordReader extends RecordReader<ImmutableBytesWritable, Result> {
  private HTable table;
  private Scan scan;
  private ResultScanner scanner;
  private ImmutableBytesWritable key;
  private Result value;

  public void setHTable(HTable table) {
    this.table = table;
  }

  public void setScan(Scan scan) {
    this.scan = scan;
  }

  /** Opens the scan, narrowed to the split's rows when it is a TableSplit. */
  @Override
  public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
    Scan range = ProtobufUtil.toScan(ProtobufUtil.toScan(scan));
    if (split instanceof TableSplit) {
      TableSplit ts = (TableSplit) split;
      if (Bytes.compareTo(ts.getStartRow(), range.getStartRow()) > 0) {
        range.setStartRow(ts.getStartRow());
      }
      if (ts.getEndRow().length != 0
          && (range.getStopRow().length == 0 || Bytes.compareTo(ts.getEndRow(), range.getStopRow()) < 0)) {
        range.setStopRow(ts.getEndRow());
      }
    }
    scanner = table.getScanner(range);
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    // An IOException from the scanner goes straight to the caller here, whereas HBase's
    // TableRecordReader reopens the scanner after the last row it returned and carries on.
    value = scanner.next();
    if (value == null) {
      return false;
    }
    key = new ImmutableBytesWritable(value.getRow());
    return true;
  }

  @Override
  public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
    return key;
  }

  @Override
  public Result getCurrentValue() throws IOException, InterruptedException {
    return value;
  }

  @Override
  public float getProgress() {
    return 0;
  }

  @Override
  public void close() {
    if (scanner != null) {
      scanner.close();
    }
  }
}
