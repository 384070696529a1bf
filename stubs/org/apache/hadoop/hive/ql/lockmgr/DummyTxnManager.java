// Stand-in for the host engine's DummyTxnManager: the transaction manager for stores without transactions.
package org.apache.hadoop.hive.ql.lockmgr;

import java.io.IOException;

import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;

public class DummyTxnManager {
  public CommandProcessorResponse beginTransaction(TxnContext context) {
    return new CommandProcessorResponse(0);
  }

  public CommandProcessorResponse commitTransaction(TxnContext context) {
    return new CommandProcessorResponse(0);
  }

  public CommandProcessorResponse rollbackTransaction(TxnContext context) {
    return new CommandProcessorResponse(0);
  }

  public CommandProcessorResponse cleanTransaction(TxnContext context) {
    return new CommandProcessorResponse(0);
  }

  public boolean isDirty(TxnContext context) {
    return false;
  }

  /** No transactions here, so there is none to return. */
  public Object getTransaction(TxnContext context) throws IOException {
    return null;
  }
}
