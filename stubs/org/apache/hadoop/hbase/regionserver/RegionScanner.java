// Stand-in for the host store's RegionScanner.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;

public interface RegionScanner {
  /** Adds the cells of the next row to result; false once no row follows. */
  boolean nextRaw(List<Cell> result, int limit) throws IOException;

  void close() throws IOException;
}
