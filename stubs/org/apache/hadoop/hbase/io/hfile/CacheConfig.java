// Stand-in for the host store's CacheConfig: the stand-in store keeps no block cache.
package org.apache.hadoop.hbase.io.hfile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;

public class CacheConfig {
  /**
   * Ignores both arguments, unlike HBase's, which reads cache settings from them.
   */
  public CacheConfig(Configuration conf, HColumnDescriptor family) {
  }
}
