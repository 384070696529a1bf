// Stand-in for the host store's TableSplit: a row range of a table with the scan that reads it.
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class TableSplit extends InputSplit implements Writable {
  private TableName tableName;
  private Scan scan;
  private byte[] startRow = HConstants.EMPTY_START_ROW;
  private byte[] endRow = HConstants.EMPTY_END_ROW;
  private String regionLocation = "";

  public TableSplit() {
  }

  public TableSplit(TableName tableName, Scan scan, byte[] startRow, byte[] endRow, String location) {
    this.tableName = tableName;
    this.scan = scan;
    this.startRow = startRow;
    this.endRow = endRow;
    this.regionLocation = location;
  }

  public TableSplit(TableName tableName, byte[] startRow, byte[] endRow, String location) {
    this(tableName, new Scan(), startRow, endRow, location);
  }

  public TableName getTable() {
    return tableName;
  }

  public Scan getScan() throws IOException {
    return scan;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getEndRow() {
    return endRow;
  }

  public String getRegionLocation() {
    return regionLocation;
  }

  @Override
  public String[] getLocations() {
    return new String[] { regionLocation };
  }

  @Override
  public long getLength() {
    // This is always 0, whereas HBase's TableSplit reports the region size estimate it was built
    // with.
    return 0;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // This layout differs from HBase's TableSplit, which writes a version marker first and keeps
    // the scan as a Base64 string, so splits written by one cannot be read by the other.
    out.writeUTF(tableName.getNameAsString());
    Bytes.writeByteArray(out, ProtobufUtil.toScan(scan).toByteArray());
    Bytes.writeByteArray(out, startRow);
    Bytes.writeByteArray(out, endRow);
    out.writeUTF(regionLocation);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    tableName = TableName.valueOf(in.readUTF());
    scan = ProtobufUtil.toScan(ClientProtos.Scan.parseFrom(Bytes.readByteArray(in)));
    startRow = Bytes.readByteArray(in);
    endRow = Bytes.readByteArray(in);
    regionLocation = in.readUTF();
  }

  @Override
  public String toString() {
    return regionLocation + ":" + Bytes.toStringBinary(startRow) + "," + Bytes.toStringBinary(endRow);
  }
}
