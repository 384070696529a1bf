// Stand-in for the host store's TransactionPut: a Put made inside a transaction.
package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Put;

public class TransactionPut {
  private final Put put;

  public TransactionPut(Put put) {
    this.put = put;
  }

  public Put getPut() {
    return put;
  }
}
