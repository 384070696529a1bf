/*
 * Holds the start and stop row keys of an HBase scan plus an isEqual flag. By default it uses
 * HBase's empty start and end rows, which leave both ends of the range open. toString renders the
 * two keys as text for Explain output.
 */
package org.apache.hadoop.hive.hbase.hyperbase;

import java.io.Serializable;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hive.ql.plan.Explain;

/**
 * RowKeyRange describes a range of row keys to be queried in HBase
 */
@Explain(displayName = "RowKey Range")
public class RowKeyRange implements Serializable {

  byte [] startRow = HConstants.EMPTY_START_ROW;
  byte [] stopRow  = HConstants.EMPTY_END_ROW;
  boolean isEqual = false;

  public byte[] getStartRow() {
    return startRow;
  }
  public void setStartRow(byte[] startRow) {
    this.startRow = startRow;
  }
  public byte[] getStopRow() {
    return stopRow;
  }
  public void setStopRow(byte[] stopRow) {
    this.stopRow = stopRow;
  }

  @Override
  @Explain(displayName = "start/end key")
  public String toString() {
    String str = "";
    // Bytes are decoded with the platform default charset, so non-text keys may print garbled.
    str += "start key:" + new String(getStartRow());
    str += "\tend key:" + new String(getStopRow());
    return str;
  }

  public boolean isEqual() {
    return isEqual;
  }

  public void setEqual(boolean isEqual) {
    this.isEqual = isEqual;
  }
}
