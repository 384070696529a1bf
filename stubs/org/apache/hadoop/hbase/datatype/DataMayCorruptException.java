// Stand-in for the host store's DataMayCorruptException: encoded bytes end before a value does.
package org.apache.hadoop.hbase.datatype;

import java.io.IOException;

public class DataMayCorruptException extends IOException {
  public DataMayCorruptException(String message) {
    super(message);
  }
}
