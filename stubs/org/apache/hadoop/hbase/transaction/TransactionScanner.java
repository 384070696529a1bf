// Stand-in for the host store's TransactionScanner: the committed rows of a table that a
// transaction reads.
package org.apache.hadoop.hbase.transaction;

import java.io.IOException;

import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

public class TransactionScanner extends AbstractClientScanner {
  private final ResultScanner scanner;

  TransactionScanner(ResultScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public Result next() throws IOException {
    return scanner.next();
  }

  @Override
  public void close() {
    scanner.close();
  }
}
