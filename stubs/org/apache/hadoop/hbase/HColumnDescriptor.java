// Stand-in for the host store's HColumnDescriptor: a family's name and its settings.
package org.apache.hadoop.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class HColumnDescriptor implements Writable {
  public static final String BLOCKSIZE = "BLOCKSIZE";
  public static final String LOCAL_INDEX = "LOCAL_INDEX";
  public static final int DEFAULT_BLOCKSIZE = 64 * 1024;

  private byte[] name;
  private final Map<String, String> values = new TreeMap<String, String>();

  public HColumnDescriptor() {
  }

  public HColumnDescriptor(String name) {
    this(Bytes.toBytes(name));
  }

  /**
   * Unlike HBase, whose constructor rejects an illegal family name such as one containing ':',
   * this stub accepts any name.
   */
  public HColumnDescriptor(byte[] name) {
    this.name = name;
  }

  public byte[] getName() {
    return name;
  }

  public String getNameAsString() {
    return Bytes.toString(name);
  }

  public HColumnDescriptor setValue(String key, String value) {
    values.put(key, value);
    return this;
  }

  public String getValue(String key) {
    return values.get(key);
  }

  public int getBlocksize() {
    String size = values.get(BLOCKSIZE);
    return size == null ? DEFAULT_BLOCKSIZE : Integer.parseInt(size);
  }

  public HColumnDescriptor setBlocksize(int size) {
    return setValue(BLOCKSIZE, String.valueOf(size));
  }

  /** A family that holds a local secondary index rather than table data. */
  public boolean isLocalIndexFamily() {
    return Boolean.parseBoolean(values.get(LOCAL_INDEX));
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Bytes.writeByteArray(out, name);
    out.writeInt(values.size());
    for (Map.Entry<String, String> e : values.entrySet()) {
      out.writeUTF(e.getKey());
      out.writeUTF(e.getValue());
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    name = Bytes.readByteArray(in);
    values.clear();
    for (int n = in.readInt(); n > 0; n--) {
      values.put(in.readUTF(), in.readUTF());
    }
  }

  @Override
  public String toString() {
    return "{NAME => '" + getNameAsString() + "', " + values + "}";
  }
}
