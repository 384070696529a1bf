// Stand-in for the host engine's metastore SerDeInfo: a table's serde class and its parameters.
package org.apache.hadoop.hive.metastore.api;

import java.util.Map;

public class SerDeInfo {
  private Map<String, String> parameters;
  private String serializationLib;

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public String getSerializationLib() {
    return serializationLib;
  }

  public void setSerializationLib(String serializationLib) {
    this.serializationLib = serializationLib;
  }
}
