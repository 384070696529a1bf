/*
 * An IOException subclass whose only content is its message.
 */
package org.apache.hadoop.inceptor.hbase;

import java.io.IOException;

public class RetryGSException extends IOException {

  public RetryGSException(String cause) {
    super(cause);
  }
}
