// Stand-in for the host engine's metastore SerDeInfo: a table's serde parameters.
package org.apache.hadoop.hive.metastore.api;

import java.util.Map;

public class SerDeInfo {
  private Map<String, String> parameters;

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }
}
