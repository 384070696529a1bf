// Stand-in for the host engine's metastore MetaException: a metadata operation failed.
package org.apache.hadoop.hive.metastore.api;

public class MetaException extends Exception {
  private static final long serialVersionUID = 1L;

  public MetaException(String message) {
    super(message);
  }
}
