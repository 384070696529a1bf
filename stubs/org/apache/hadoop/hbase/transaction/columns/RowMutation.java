// Stand-in for the host store's RowMutation: a transaction's writes to one row, the last per column.
package org.apache.hadoop.hbase.transaction.columns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowMutation {
  private final Map<Column, ColumnMutation> mutations = new LinkedHashMap<Column, ColumnMutation>();

  public void add(ColumnMutation mutation) {
    Column column = new Column(mutation.getFamily(), mutation.getQualifier());
    mutations.remove(column);
    mutations.put(column, mutation);
  }

  public List<ColumnMutation> mutationList() {
    return new ArrayList<ColumnMutation>(mutations.values());
  }
}
