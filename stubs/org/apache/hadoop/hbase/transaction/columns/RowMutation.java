// Stand-in for the host store's RowMutation: a transaction's writes to one row, the last per column.
package org.apache.hadoop.hbase.transaction.columns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;

public class RowMutation {
  private final Map<Column, ColumnMutation> mutations = new LinkedHashMap<Column, ColumnMutation>();

  public void add(ColumnMutation mutation) {
    Column column = new Column(mutation.getFamily(), mutation.getQualifier());
    mutations.remove(column);
    if (mutation.getType() == KeyValue.Type.DeleteFamily) {
      // A family delete is the last write of every column of its family.
      mutations.keySet().removeIf(c -> Bytes.equals(c.getFamily(), mutation.getFamily()));
    }
    mutations.put(column, mutation);
  }

  public List<ColumnMutation> mutationList() {
    return new ArrayList<ColumnMutation>(mutations.values());
  }
}
