// Stand-in for the host engine's MetaStoreUtils: whether a table is external.
package org.apache.hadoop.hive.metastore;

import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Table;

public class MetaStoreUtils {
  public static boolean isExternalTable(Table table) {
    Map<String, String> params = table == null ? null : table.getParameters();
    return params != null && "TRUE".equalsIgnoreCase(params.get("EXTERNAL"));
  }
}
