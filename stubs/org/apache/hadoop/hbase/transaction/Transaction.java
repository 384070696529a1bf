// Stand-in for the host store's Transaction: keeps its writes, the last per column, until commit
// writes them to the tables; reads see the committed rows. A committed cell newer than the
// transaction's start conflicts with it.
package org.apache.hadoop.hbase.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.transaction.columns.ColumnMutation;
import org.apache.hadoop.hbase.transaction.columns.RowMutation;
import org.apache.hadoop.hbase.util.Bytes;

public class Transaction {
  private final HConnection connection;
  private final long startTs = System.currentTimeMillis();
  private final Map<String, Map<byte[], RowMutation>> uncommitted = new HashMap<String, Map<byte[], RowMutation>>();

  Transaction(HConnection connection) {
    this.connection = connection;
  }

  private Map<byte[], RowMutation> rows(byte[] tableName) {
    Map<byte[], RowMutation> rows = uncommitted.get(Bytes.toString(tableName));
    if (rows == null) {
      rows = new TreeMap<byte[], RowMutation>(Bytes.BYTES_COMPARATOR);
      uncommitted.put(Bytes.toString(tableName), rows);
    }
    return rows;
  }

  private void add(byte[] tableName, byte[] row, List<Cell> cells) {
    RowMutation rowMutation = rows(tableName).get(row);
    if (rowMutation == null) {
      rowMutation = new RowMutation();
      rows(tableName).put(row, rowMutation);
    }
    for (Cell c : cells) {
      rowMutation.add(new ColumnMutation(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c),
          KeyValue.Type.codeToType(c.getTypeByte()), CellUtil.cloneValue(c)));
    }
  }

  public void put(byte[] tableName, TransactionPut put) throws IOException {
    for (List<Cell> cells : put.getPut().getFamilyCellMap().values()) {
      add(tableName, put.getPut().getRow(), cells);
    }
  }

  /** A delete that names no column removes every family of the row. */
  public void delete(byte[] tableName, TransactionDelete delete) throws IOException {
    Delete d = delete.getDelete();
    if (d.isEmpty()) {
      for (HColumnDescriptor family : connection.getTable(Bytes.toString(tableName)).getTableDescriptor().getFamilies()) {
        d.deleteFamily(family.getName());
      }
    }
    for (List<Cell> cells : d.getFamilyCellMap().values()) {
      add(tableName, d.getRow(), cells);
    }
  }

  public boolean containsRow(byte[] tableName, byte[] row) {
    Map<byte[], RowMutation> rows = uncommitted.get(Bytes.toString(tableName));
    return rows != null && rows.containsKey(row);
  }

  public boolean isDirty() {
    for (Map<byte[], RowMutation> rows : uncommitted.values()) {
      if (!rows.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  public Map<byte[], RowMutation> getUncommittedColumns(byte[] tableName) {
    return uncommitted.get(Bytes.toString(tableName));
  }

  public boolean isConflict(Cell committedCell) {
    return committedCell.getTimestamp() > startTs;
  }

  public TransactionScanner getScanner(byte[] tableName, TransactionScan scan) throws IOException {
    return new TransactionScanner(connection.getTable(Bytes.toString(tableName)).getScanner(scan.getScan()));
  }

  public TransactionScanner getReadCommittedScanner(byte[] tableName, TransactionScan scan) throws IOException {
    return getScanner(tableName, scan);
  }

  /** Writes the deletes, then the puts one millisecond later so that a put after a delete stays. */
  public void commit() throws IOException {
    long ts = System.currentTimeMillis();
    for (Map.Entry<String, Map<byte[], RowMutation>> table : uncommitted.entrySet()) {
      List<Put> puts = new ArrayList<Put>();
      List<Delete> deletes = new ArrayList<Delete>();
      for (Map.Entry<byte[], RowMutation> row : table.getValue().entrySet()) {
        Put put = new Put(row.getKey(), ts + 1);
        Delete delete = new Delete(row.getKey(), ts);
        for (ColumnMutation m : row.getValue().mutationList()) {
          if (m.getType() == KeyValue.Type.Put) {
            put.add(m.getFamily(), m.getQualifier(), m.getValue());
          } else if (m.getType() == KeyValue.Type.DeleteFamily) {
            delete.deleteFamily(m.getFamily());
          } else {
            delete.deleteColumns(m.getFamily(), m.getQualifier());
          }
        }
        if (!put.isEmpty()) {
          puts.add(put);
        }
        if (!delete.isEmpty()) {
          deletes.add(delete);
        }
      }
      HTable htable = connection.getTable(table.getKey());
      htable.delete(deletes);
      htable.put(puts);
    }
    uncommitted.clear();
  }
}
