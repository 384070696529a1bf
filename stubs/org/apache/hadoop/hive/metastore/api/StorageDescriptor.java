// Stand-in for the host engine's metastore StorageDescriptor: a table's serde.
package org.apache.hadoop.hive.metastore.api;

public class StorageDescriptor {
  private SerDeInfo serdeInfo;

  public SerDeInfo getSerdeInfo() {
    return serdeInfo;
  }

  public void setSerdeInfo(SerDeInfo serdeInfo) {
    this.serdeInfo = serdeInfo;
  }
}
