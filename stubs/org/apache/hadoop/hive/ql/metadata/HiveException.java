// Stand-in for the host engine's HiveException: the engine's checked error.
package org.apache.hadoop.hive.ql.metadata;

public class HiveException extends Exception {
  private static final long serialVersionUID = 1L;

  public HiveException(String message) {
    super(message);
  }

  public HiveException(String message, Throwable cause) {
    super(message, cause);
  }
}
