// Stand-in for the host store's LockConflictException: a write met a row or cell another transaction holds.
package org.apache.hadoop.hbase.transaction.exception;

import java.io.IOException;

public class LockConflictException extends IOException {
  public LockConflictException(String message) {
    super(message);
  }
}
