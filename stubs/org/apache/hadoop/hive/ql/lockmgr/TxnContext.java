// Stand-in for the host engine's TxnContext: which session's transaction, and how it is to be handled.
package org.apache.hadoop.hive.ql.lockmgr;

public class TxnContext {
  private final String sessionID;
  private final boolean autonomousTxn;
  private final boolean nested;
  private final boolean readUncommitted;
  private final boolean pop;

  public TxnContext(String sessionID, boolean autonomousTxn, boolean nested,
      boolean readUncommitted, boolean pop) {
    this.sessionID = sessionID;
    this.autonomousTxn = autonomousTxn;
    this.nested = nested;
    this.readUncommitted = readUncommitted;
    this.pop = pop;
  }

  public String getSessionID() {
    return sessionID;
  }

  public boolean isAutonomousTxn() {
    return autonomousTxn;
  }

  public boolean isNested() {
    return nested;
  }

  public boolean isReadUncommitted() {
    return readUncommitted;
  }

  public boolean isPop() {
    return pop;
  }
}
