// Stand-in for the host engine's metastore Table: a table's names, parameters and storage.
package org.apache.hadoop.hive.metastore.api;

import java.util.Map;

/**
 * This stub keeps four fields only; the library's Thrift Table also holds owner, partition keys
 * and table type.
 */
public class Table {
  private String dbName;
  private String tableName;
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
