// Stand-in for the host store's TransactionManager: hands out transactions over the store.
package org.apache.hadoop.hbase.transaction;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;

public class TransactionManager {
  private final HConnection connection;

  public TransactionManager(Configuration conf, HConnection connection) throws IOException {
    this.connection = connection;
  }

  public Transaction AllocateTransaction() throws IOException {
    return new Transaction(connection);
  }
}
