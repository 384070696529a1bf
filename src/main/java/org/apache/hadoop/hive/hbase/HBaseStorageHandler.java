/*
 * Ties the HBase input and output formats and HBaseSerDe to Hive tables, and serves as its own
 * meta hook, so the hook's HBaseAdmin calls use the configuration setConf built. setConf must
 * therefore run before any hook method. Input and output jobs receive the same properties: every
 * hbase.* table property plus a table name. preCreateTable and the delete path resolve the store
 * table's name the same way, and subclasses shape the families it creates through
 * setHColumnDescriptorValues.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.OutputFormat;

/**
 * Storage handler of Hive tables kept in HBase: its meta hook creates the HBase table, with one
 * family a mapped column family, when a managed table is created, and deletes it when the table
 * is dropped with its data.
 */
public class HBaseStorageHandler extends DefaultStorageHandler implements HiveMetaHook {

  /**
   * Null until setConf is called.
   */
  private Configuration hbaseConf;

  @Override
  public Configuration getConf() {
    return hbaseConf;
  }

  @Override
  public void setConf(Configuration conf) {
    // A new HBase configuration holding conf's entries; later changes to conf do not reach it.
    hbaseConf = HBaseConfiguration.create(conf);
  }

  @Override
  public Class<? extends InputFormat> getInputFormatClass() {
    return HiveHBaseTableInputFormat.class;
  }

  @Override
  public Class<? extends OutputFormat> getOutputFormatClass() {
    return HBaseOutputFactory.getOutputClass();
  }

  @Override
  public Class<? extends SerDe> getSerDeClass() {
    return HBaseSerDe.class;
  }

  @Override
  public HiveMetaHook getMetaHook() {
    // Returning the handler itself keeps the hook on the same hbaseConf.
    return this;
  }

  /** The table's hbase.* properties go into the job; the HBase table name defaults to Hive's. */
  private void configureTableJobProperties(TableDesc tableDesc, Map<String, String> jobProperties) {
    // Example: properties name=test.fastinsert with no hbase.table.name give the job
    // hbase.table.name=test.fastinsert. An hbase.table.name already in the table properties or in
    // jobProperties is kept.
    Properties tableProperties = tableDesc.getProperties();
    for (String name : tableProperties.stringPropertyNames()) {
      if (name.startsWith("hbase.")) {
        jobProperties.put(name, tableProperties.getProperty(name));
      }
    }
    if (!jobProperties.containsKey(HBaseSerDe.HBASE_TABLE_NAME)) {
      jobProperties.put(HBaseSerDe.HBASE_TABLE_NAME, tableProperties.getProperty("name"));
    }
  }

  @Override
  public void configureInputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties) {
    configureTableJobProperties(tableDesc, jobProperties);
  }

  @Override
  public void configureOutputJobProperties(TableDesc tableDesc, Map<String, String> jobProperties) {
    configureTableJobProperties(tableDesc, jobProperties);
  }

  /** Sets the values every family created by this handler takes; none for plain tables. */
  protected void setHColumnDescriptorValues(HColumnDescriptor hcd) {
  }

  /**
   * Looks first in the table parameters, which may be null, then in the serde parameters, which
   * must be set. It falls back to db.table, e.g. test.bulk.
   */
  private String getHBaseTableName(Table tbl) {
    String tableName = tbl.getParameters() == null ? null : tbl.getParameters().get(HBaseSerDe.HBASE_TABLE_NAME);
    if (tableName == null) {
      tableName = tbl.getSd().getSerdeInfo().getParameters().get(HBaseSerDe.HBASE_TABLE_NAME);
    }
    return tableName != null ? tableName : tbl.getDbName() + "." + tbl.getTableName();
  }

  @Override
  public void preCreateTable(Table tbl) throws MetaException {
    // Four cases. A managed table whose store table exists fails, and an external one is
    // registered as it is. An external table with no store table fails, and only a managed table
    // with no store table leads to a create.
    boolean isExternal = MetaStoreUtils.isExternalTable(tbl);
    String tableName = getHBaseTableName(tbl);
    try {
      HBaseAdmin admin = new HBaseAdmin(getConf());
      try {
        if (admin.tableExists(tableName)) {
          if (!isExternal) {
            throw new MetaException("Table " + tableName + " already exists within HBase;"
                + " use CREATE EXTERNAL TABLE instead to register it in Hive.");
          }
          return;
        }
        if (isExternal) {
          throw new MetaException("HBase table " + tableName
              + " doesn't exist while the table is declared as an external table.");
        }
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(tableName));
        // Creates one family per distinct family in the mapping: cf:a and cf:b yield a single cf.
        // The key entry, which has no family bytes, is passed over. A badly formed mapping ends in
        // a MetaException.
        for (HBaseSerDe.ColumnMapping mapping : HBaseSerDe.parseColumnsMapping(
            tbl.getSd().getSerdeInfo().getParameters().get(HBaseSerDe.HBASE_COLUMNS_MAPPING))) {
          if (!mapping.hbaseRowKey && !desc.hasFamily(mapping.familyNameBytes)) {
            HColumnDescriptor hcd = new HColumnDescriptor(Bytes.toBytes(mapping.familyName));
            setHColumnDescriptorValues(hcd);
            desc.addFamily(hcd);
          }
        }
        admin.createTable(desc);
      } finally {
        // Closed whatever the outcome.
        admin.close();
      }
    } catch (IOException e) {
      throw new MetaException(e.getMessage());
    } catch (SerDeException e) {
      throw new MetaException(e.getMessage());
    }
  }

  /** Deletes the store table of a managed table; an external table's stays. */
  private void deleteHBaseTable(Table tbl) throws MetaException {
    // A managed table whose store table is already gone is not an error.
    if (MetaStoreUtils.isExternalTable(tbl)) {
      return;
    }
    String tableName = getHBaseTableName(tbl);
    try {
      HBaseAdmin admin = new HBaseAdmin(getConf());
      try {
        if (admin.tableExists(tableName)) {
          admin.deleteTable(tableName);
        }
      } finally {
        admin.close();
      }
    } catch (IOException e) {
      throw new MetaException(e.getMessage());
    }
  }

  @Override
  public void rollbackCreateTable(Table table) throws MetaException {
    // Called when the metastore create fails; it deletes the store table of a managed table.
    deleteHBaseTable(table);
  }

  @Override
  public void commitCreateTable(Table table) {
  }

  @Override
  public void preDropTable(Table table) {
  }

  @Override
  public void rollbackDropTable(Table table) {
  }

  @Override
  public void commitDropTable(Table tbl, boolean deleteData) throws MetaException {
    if (deleteData) {
      deleteHBaseTable(tbl);
    }
  }
}
