// Stand-in for the host engine's metastore StorageDescriptor: a table's columns and serde.
package org.apache.hadoop.hive.metastore.api;

import java.util.List;

public class StorageDescriptor {
  private SerDeInfo serdeInfo;
  private List<FieldSchema> cols;

  public SerDeInfo getSerdeInfo() {
    return serdeInfo;
  }

  public void setSerdeInfo(SerDeInfo serdeInfo) {
    this.serdeInfo = serdeInfo;
  }

  public List<FieldSchema> getCols() {
    return cols;
  }

  public void setCols(List<FieldSchema> cols) {
    this.cols = cols;
  }
}
