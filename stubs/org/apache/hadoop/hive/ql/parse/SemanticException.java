// Stand-in for the host engine's SemanticException: an error found while planning a query.
package org.apache.hadoop.hive.ql.parse;

import org.apache.hadoop.hive.ql.metadata.HiveException;

public class SemanticException extends HiveException {
  private static final long serialVersionUID = 1L;

  public SemanticException(String message) {
    super(message);
  }

  public SemanticException(String message, Throwable cause) {
    super(message, cause);
  }
}
