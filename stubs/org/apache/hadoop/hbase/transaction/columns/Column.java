// Stand-in for the host store's transaction Column: a family and qualifier, equal by their bytes.
package org.apache.hadoop.hbase.transaction.columns;

import org.apache.hadoop.hbase.util.Bytes;

public class Column {
  private final byte[] family;
  private final byte[] qualifier;

  public Column(byte[] family, byte[] qualifier) {
    this.family = family;
    this.qualifier = qualifier == null ? new byte[0] : qualifier;
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Column && Bytes.equals(family, ((Column) o).family)
        && Bytes.equals(qualifier, ((Column) o).qualifier);
  }

  @Override
  public int hashCode() {
    return Bytes.hashCode(family) * 31 + Bytes.hashCode(qualifier);
  }

  @Override
  public String toString() {
    return Bytes.toString(family) + ":" + Bytes.toString(qualifier);
  }
}
