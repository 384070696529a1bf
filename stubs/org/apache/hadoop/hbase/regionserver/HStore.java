// Stand-in for the host store's HStore: where a family's files of a region live.
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;

public class HStore {
  public static Path getStoreHomedir(Path tabledir, String encodedName, byte[] family) {
    return new Path(new Path(tabledir, encodedName), Bytes.toString(family));
  }
}
