// Stand-in for the host store's TransactionDelete: a Delete made inside a transaction.
package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Delete;

public class TransactionDelete {
  private final Delete delete;

  public TransactionDelete(Delete delete) {
    this.delete = delete;
  }

  public Delete getDelete() {
    return delete;
  }
}
