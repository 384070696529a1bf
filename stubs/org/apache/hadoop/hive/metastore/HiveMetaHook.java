// Stand-in for the host engine's HiveMetaHook: a storage plug-in's part in creating and dropping tables.
package org.apache.hadoop.hive.metastore;

import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;

public interface HiveMetaHook {
  void preCreateTable(Table table) throws MetaException;

  void rollbackCreateTable(Table table) throws MetaException;

  void commitCreateTable(Table table) throws MetaException;

  void preDropTable(Table table) throws MetaException;

  void rollbackDropTable(Table table) throws MetaException;

  void commitDropTable(Table table, boolean deleteData) throws MetaException;
}
