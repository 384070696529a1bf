// Stand-in for the host engine's metastore Table: a table's names, type, parameters and storage.
package org.apache.hadoop.hive.metastore.api;

import java.util.Map;

public class Table {
  private String dbName;
  private String tableName;
  private String tableType;
  private Map<String, String> parameters;
  private StorageDescriptor sd;

  public Table() {
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getTableType() {
    return tableType;
  }

  public void setTableType(String tableType) {
    this.tableType = tableType;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public StorageDescriptor getSd() {
    return sd;
  }

  public void setSd(StorageDescriptor sd) {
    this.sd = sd;
  }
}
