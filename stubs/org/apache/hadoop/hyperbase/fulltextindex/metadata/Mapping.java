// Stand-in for the host store's full-text index Mapping: the index field name of a column.
package org.apache.hadoop.hyperbase.fulltextindex.metadata;

import org.bson.util.BsonNode;

public final class Mapping {
  private Mapping() {
  }

  public static String getFieldName(String family, String qualifier) {
    return family + ":" + qualifier;
  }

  public static String getFieldName(String family, String qualifier, BsonNode[] path) {
    StringBuilder sb = new StringBuilder(getFieldName(family, qualifier));
    if (path != null) {
      for (BsonNode n : path) {
        sb.append('.').append(n.getName());
      }
    }
    return sb.toString();
  }
}
