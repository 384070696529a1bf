// Stand-in for the host store's FSUtils: where the store keeps tables, and file block locality.
package org.apache.hadoop.hbase.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HDFSBlocksDistribution;
import org.apache.hadoop.hbase.TableName;

public class FSUtils {
  /** hbase.rootdir, or its default (under hbase.tmp.dir) when the configuration does not set it. */
  public static Path getRootDir(Configuration conf) {
    String rootDir = conf.get(HConstants.HBASE_DIR);
    // Left unqualified here; HBase's FSUtils qualifies the root with its file system.
    return new Path(rootDir != null ? rootDir : HBaseConfiguration.create(conf).get(HConstants.HBASE_DIR));
  }

  public static Path getTableDir(Path rootdir, TableName tableName) {
    return new Path(rootdir, tableName.getNameAsString());
  }

  public static HDFSBlocksDistribution computeHDFSBlocksDistribution(FileSystem fs, FileStatus status,
      long start, long length) throws IOException {
    HDFSBlocksDistribution distribution = new HDFSBlocksDistribution();
    for (BlockLocation block : fs.getFileBlockLocations(status, start, length)) {
      distribution.addHostsAndBlockWeight(block.getHosts(), block.getLength());
    }
    return distribution;
  }
}
