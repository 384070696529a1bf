// Stand-in for the host store's ColumnMutation: what a transaction writes to one column.
package org.apache.hadoop.hbase.transaction.columns;

import org.apache.hadoop.hbase.KeyValue;

public class ColumnMutation extends Column {
  private final KeyValue.Type type;
  private final byte[] value;

  public ColumnMutation(byte[] family, byte[] qualifier, KeyValue.Type type, byte[] value) {
    super(family, qualifier);
    this.type = type;
    this.value = value;
  }

  public KeyValue.Type getType() {
    return type;
  }

  public byte[] getValue() {
    return value;
  }
}
