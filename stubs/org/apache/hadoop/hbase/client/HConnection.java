// Stand-in for the host store's HConnection: the store is local, so a connection only carries the
// configuration that names it.
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class HConnection {
  private final Configuration conf;
  private boolean closed = false;

  HConnection(Configuration conf) {
    this.conf = conf;
  }

  public HTable getTable(String tableName) throws IOException {
    if (closed) {
      throw new IOException("Connection is closed");
    }
    return new HTable(conf, tableName);
  }

  public void close() {
    closed = true;
  }
}
