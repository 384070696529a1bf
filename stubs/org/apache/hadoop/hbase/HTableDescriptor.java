// Stand-in for the host store's HTableDescriptor: a table's name and families, kept in .tableinfo.
package org.apache.hadoop.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class HTableDescriptor implements Writable {
  private TableName name;
  private final Map<byte[], HColumnDescriptor> families = new TreeMap<byte[], HColumnDescriptor>(Bytes.BYTES_COMPARATOR);

  public HTableDescriptor() {
  }

  public HTableDescriptor(TableName name) {
    this.name = name;
  }

  public TableName getTableName() {
    return name;
  }

  public String getNameAsString() {
    return name.getNameAsString();
  }

  /**
   * No name check here; HBase's addFamily throws IllegalArgumentException for a family with a null
   * or empty name.
   */
  public void addFamily(HColumnDescriptor family) {
    families.put(family.getName(), family);
  }

  public boolean hasFamily(byte[] family) {
    return families.containsKey(family);
  }

  public HColumnDescriptor getFamily(byte[] family) {
    return families.get(family);
  }

  public Collection<HColumnDescriptor> getFamilies() {
    return families.values();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(name.getNameAsString());
    out.writeInt(families.size());
    for (HColumnDescriptor hcd : families.values()) {
      hcd.write(out);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    name = TableName.valueOf(in.readUTF());
    families.clear();
    for (int n = in.readInt(); n > 0; n--) {
      HColumnDescriptor hcd = new HColumnDescriptor();
      hcd.readFields(in);
      addFamily(hcd);
    }
  }

  @Override
  public String toString() {
    return "'" + getNameAsString() + "', " + families.values();
  }
}
