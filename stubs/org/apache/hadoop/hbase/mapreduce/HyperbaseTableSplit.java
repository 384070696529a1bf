// Stand-in for the host store's HyperbaseTableSplit: a row range of one region, read straight from
// the region's folder.
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;

public class HyperbaseTableSplit implements InputSplit {
  private String regionPath;
  private String[] locations;
  private byte[] startRow;
  private byte[] endRow;

  public HyperbaseTableSplit() {
  }

  public HyperbaseTableSplit(String regionPath, List<String> locations, byte[] startRow, byte[] endRow) {
    this.regionPath = regionPath;
    this.locations = locations.toArray(new String[locations.size()]);
    this.startRow = startRow;
    this.endRow = endRow;
  }

  public String getRegionPath() {
    return regionPath;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getEndRow() {
    return endRow;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, regionPath);
    out.writeInt(locations.length);
    for (String location : locations) {
      Text.writeString(out, location);
    }
    Bytes.writeByteArray(out, startRow);
    Bytes.writeByteArray(out, endRow);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    regionPath = Text.readString(in);
    locations = new String[in.readInt()];
    for (int i = 0; i < locations.length; i++) {
      locations[i] = Text.readString(in);
    }
    startRow = Bytes.readByteArray(in);
    endRow = Bytes.readByteArray(in);
  }

  @Override
  public String toString() {
    return regionPath + ":" + Bytes.toStringBinary(startRow) + "," + Bytes.toStringBinary(endRow);
  }
}
