// Stand-in for the host store's TransactionScan: a Scan made inside a transaction.
package org.apache.hadoop.hbase.transaction;

import org.apache.hadoop.hbase.client.Scan;

public class TransactionScan {
  private final Scan scan;

  public TransactionScan(Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
