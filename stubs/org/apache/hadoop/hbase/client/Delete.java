// Stand-in for the host store's client Delete. A Delete with no column removes the whole row.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.KeyValue;

public class Delete extends Mutation {
  public Delete(byte[] row) {
    this.row = row;
  }

  public Delete(byte[] row, long ts) {
    this.row = row;
    this.ts = ts;
  }

  /** Deletes every version of the column. */
  public Delete deleteColumns(byte[] family, byte[] qualifier) {
    addCell(family, qualifier, ts, KeyValue.Type.DeleteColumn, null);
    return this;
  }

  /** Deletes every column of the family. */
  public Delete deleteFamily(byte[] family) {
    addCell(family, null, ts, KeyValue.Type.DeleteFamily, null);
    return this;
  }
}
