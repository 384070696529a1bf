// Stand-in for the host store's HRegionInfo: a region's key range and encoded name, kept in .regioninfo.
package org.apache.hadoop.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.Writable;

public class HRegionInfo implements Writable {
  private TableName table;
  private byte[] startKey = HConstants.EMPTY_START_ROW;
  private byte[] endKey = HConstants.EMPTY_END_ROW;
  private long regionId;
  private String encodedName;

  public HRegionInfo() {
  }

  /**
   * Any key pair is taken here, while HBase's HRegionInfo throws IllegalArgumentException when a
   * non-empty end key sorts before the start key.
   */
  public HRegionInfo(TableName table, byte[] startKey, byte[] endKey) {
    this.table = table;
    this.startKey = startKey;
    this.endKey = endKey;
    this.regionId = System.currentTimeMillis();
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Bytes.toBytes(table.getNameAsString() + "," + regionId + ","));
      this.encodedName = MD5Hash.digest(md5.digest(startKey)).toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] getStartKey() {
    return startKey;
  }

  public byte[] getEndKey() {
    return endKey;
  }

  public String getEncodedName() {
    return encodedName;
  }

  public boolean containsRow(byte[] row) {
    return Bytes.compareTo(row, startKey) >= 0
        && (endKey.length == 0 || Bytes.compareTo(row, endKey) < 0);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(table.getNameAsString());
    Bytes.writeByteArray(out, startKey);
    Bytes.writeByteArray(out, endKey);
    out.writeLong(regionId);
    out.writeUTF(encodedName);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    table = TableName.valueOf(in.readUTF());
    startKey = Bytes.readByteArray(in);
    endKey = Bytes.readByteArray(in);
    regionId = in.readLong();
    encodedName = in.readUTF();
  }

  @Override
  public String toString() {
    return "{ENCODED => " + encodedName + ", TABLE => " + table + ", STARTKEY => '"
        + Bytes.toStringBinary(startKey) + "', ENDKEY => '" + Bytes.toStringBinary(endKey) + "'}";
  }
}
