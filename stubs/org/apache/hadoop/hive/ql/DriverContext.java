// Stand-in for the host engine's DriverContext: the driver's state handed to running tasks.
package org.apache.hadoop.hive.ql;

public class DriverContext {
  public DriverContext() {
  }
}
