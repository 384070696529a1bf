// Stand-in for the host store's client ResultScanner.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;

public interface ResultScanner extends Closeable, Iterable<Result> {
  /** The next row, or null at the end. */
  Result next() throws IOException;

  void close();
}
