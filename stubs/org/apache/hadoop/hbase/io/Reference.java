// Stand-in for the host store's Reference: the split key and half of a parent file that a daughter
// region reads.
package org.apache.hadoop.hbase.io;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;

public class Reference {
  public static enum Range {
    top, bottom
  }

  private final byte[] splitKey;
  private final Range region;

  public Reference(byte[] splitKey, Range region) {
    this.splitKey = splitKey;
    this.region = region;
  }

  /**
   * Reads only this stub's layout, not HBase's protobuf form.
   */
  public static Reference read(FileSystem fs, Path p) throws IOException {
    FSDataInputStream in = fs.open(p);
    try {
      byte[] key = Bytes.readByteArray(in);
      return new Reference(key, in.readBoolean() ? Range.top : Range.bottom);
    } finally {
      in.close();
    }
  }

  public byte[] getSplitKey() {
    return splitKey;
  }

  public Range getFileRegion() {
    return region;
  }

  public static boolean isTopFileRegion(Range r) {
    return r == Range.top;
  }
}
