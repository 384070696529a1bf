// Stand-in for the host store's HConnectionManager.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.conf.Configuration;

public class HConnectionManager {
  public static HConnection createConnection(Configuration conf) {
    return new HConnection(conf);
  }
}
