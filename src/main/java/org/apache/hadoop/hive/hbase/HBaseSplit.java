package org.apache.hadoop.hive.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.mapred.FileSplit;

/**
 * A mapred split wrapping the store's TableSplit, so that the engine can hand it on as a file
 * split of the table's path.
 */
public class HBaseSplit extends FileSplit {
  private final TableSplit split;

  /**
   * Used before readFields, which fills the empty TableSplit.
   */
  public HBaseSplit() {
    super((Path) null, 0, 0, (String[]) null);
    split = new TableSplit();
  }

  public HBaseSplit(TableSplit split, Path dummyPath) {
    super(dummyPath, 0, 0, (String[]) null);
    this.split = split;
  }

  public TableSplit getSplit() {
    return split;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Must read in the order write writes: the file split's fields first, then the TableSplit's.
    super.readFields(in);
    split.readFields(in);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    super.write(out);
    split.write(out);
  }

  @Override
  public long getLength() {
    // The file part has length 0 and no hosts, so length and locations come from the region split.
    return split.getLength();
  }

  @Override
  public String[] getLocations() {
    return split.getLocations();
  }

  @Override
  public String toString() {
    return "TableSplit " + split;
  }
}
