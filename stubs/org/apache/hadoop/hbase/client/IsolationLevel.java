// Stand-in for the host store's IsolationLevel.
package org.apache.hadoop.hbase.client;

public enum IsolationLevel {
  READ_COMMITTED, READ_UNCOMMITTED
}
