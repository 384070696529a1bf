// Stand-in for the host engine's TableScanDesc: the job keys under which a pushed filter is handed over.
package org.apache.hadoop.hive.ql.plan;

import java.io.Serializable;

public class TableScanDesc implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String FILTER_EXPR_CONF_STR = "hive.io.filter.expr.serialized";
}
