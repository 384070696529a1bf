// Stand-in for the host engine's TableDesc: a table as a plan sees it (its properties).
package org.apache.hadoop.hive.ql.plan;

import java.io.Serializable;
import java.util.Properties;

public class TableDesc implements Serializable {
  private static final long serialVersionUID = 1L;
  private Properties properties;

  public TableDesc() {
  }

  public TableDesc(Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }
}
