// Stand-in for the host store's HFileBlockIndex: the first key of each block of a file.
package org.apache.hadoop.hbase.io.hfile;

public class HFileBlockIndex {

  public static class BlockIndexReader {
    /** Read by the plug-in through reflection, under this name. */
    private final byte[][] blockKeys;

    BlockIndexReader(byte[][] blockKeys) {
      this.blockKeys = blockKeys;
    }

    public int getRootBlockCount() {
      return blockKeys.length;
    }

    public byte[] getRootBlockKey(int i) {
      return blockKeys[i];
    }
  }
}
