// Stand-in for the host store's client Put.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.KeyValue;

public class Put extends Mutation {
  /**
   * Any row is taken, while HBase's Put throws IllegalArgumentException for a null or empty row.
   */
  public Put(byte[] row) {
    this.row = row;
  }

  public Put(byte[] row, long ts) {
    this.row = row;
    this.ts = ts;
  }

  public Put add(byte[] family, byte[] qualifier, byte[] value) {
    return add(family, qualifier, ts, value);
  }

  public Put add(byte[] family, byte[] qualifier, long ts, byte[] value) {
    addCell(family, qualifier, ts, KeyValue.Type.Put, value);
    return this;
  }
}
