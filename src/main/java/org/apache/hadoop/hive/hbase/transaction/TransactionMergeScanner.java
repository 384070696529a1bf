/*
 * Serves a transaction's view of one table by merging two row streams in row-key order: committed
 * rows from a scanner the transaction opens, and the transaction's own uncommitted mutations, held
 * in memory by UncommittedScanner. next() keeps one pending Result from each stream and emits the
 * lower row first, or the higher one on reverse scans. On equal rows, mergeResult lays our puts
 * and deletes over the committed cells and may throw LockConflictException. Rows left with no cell
 * are skipped, and after close() next() returns null.
 */
package org.apache.hadoop.hive.hbase.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionScan;
import org.apache.hadoop.hbase.transaction.TransactionScanner;
import org.apache.hadoop.hbase.transaction.columns.Column;
import org.apache.hadoop.hbase.transaction.columns.ColumnMutation;
import org.apache.hadoop.hbase.transaction.columns.RowMutation;
import org.apache.hadoop.hbase.transaction.exception.LockConflictException;
import org.apache.hadoop.hbase.util.Bytes;

public class TransactionMergeScanner extends AbstractClientScanner {
  private boolean isClose = false;
  private byte[] tableName;
  private Transaction transaction;
  private Scan originalScan;
  private TransactionScanner committedScanner;
  private UncommittedScanner uncommittedScanner;
  private boolean isReverse = false;

  /**
   * Instantiates a new Transaction scanner.
   *
   * @throws java.io.IOException
   */
  public TransactionMergeScanner(byte[] tableName, Transaction transaction, Scan scan, boolean readCommitted) throws IOException {
    this.tableName = tableName;
    this.transaction = transaction;
    this.originalScan = scan;
    this.isReverse = scan.isReversed();
    // Both scanner kinds get a TransactionScan built from the same caller scan; the flag only
    // picks which transaction method opens it.
    if (readCommitted) {
      committedScanner = transaction.getReadCommittedScanner(tableName, new TransactionScan(scan));
    } else {
      committedScanner = transaction.getScanner(tableName, new TransactionScan(scan));
    }
    // If building the uncommitted snapshot fails, the committed scanner opened just above is
    // closed before rethrowing, so the failed constructor leaves it open nowhere.
    try {
      uncommittedScanner = new UncommittedScanner(originalScan, transaction.getUncommittedColumns(tableName));
    } catch (IOException e) {
      committedScanner.close();
      throw e;
    }
  }

  /**
   * first makes the first next() call prime both pending results; after that each branch refills
   * only the stream whose pending result it consumed.
   */
  private boolean first = true;
  private Result committedResult = null;
  private Result uncommittedResult = null;

  @Override
  public Result next() throws IOException {
    if (isClose) {
      return null;
    }
    if (first) {
      first = false;
      committedResult = committedScanner.next();
      uncommittedResult = uncommittedScanner.next();
    }
    if (null == uncommittedResult && null == committedResult) {
      return null;
    } else if (null == uncommittedResult) {
      Result result = committedResult;
      committedResult = committedScanner.next();
      return result;
    } else if (null == committedResult) {
      Result result = removeDeleteAndFillResult(uncommittedResult, originalScan);
      uncommittedResult = uncommittedScanner.next();
      return null != result ? result : next();
    } else if (Bytes.equals(uncommittedResult.getRow(), committedResult.getRow())) {
      Result result = mergeResult(committedResult, uncommittedResult);
      committedResult = committedScanner.next();
      uncommittedResult = uncommittedScanner.next();
      return null != result ? result : next();
    } else if (Bytes.compareTo(uncommittedResult.getRow(), committedResult.getRow()) > 0) {
      if (!isReverse){
        Result result = committedResult;
        committedResult = committedScanner.next();
        return result;
      }
      Result result = removeDeleteAndFillResult(uncommittedResult, originalScan);
      uncommittedResult = uncommittedScanner.next();
      return null != result ? result : next();
    } else {
      if (isReverse){
        Result result = committedResult;
        committedResult = committedScanner.next();
        return result;
      }

      Result result = removeDeleteAndFillResult(uncommittedResult, originalScan);
      uncommittedResult = uncommittedScanner.next();
      return null != result ? result : next();
    }

  }

  /**
   * Committed cells are keyed by column, so our column delete removes a column, our family delete
   * every column of its family, and our put replaces it.
   * Any column we touch that also has a committed cell is first checked for conflict, and a
   * conflict throws LockConflictException. Returns null if no cell survives.
   */
  private Result mergeResult(Result committedResult, Result uncommittedResult) throws IOException {
    Map<Column, Cell> committedCells = new HashMap(committedResult.size());
    CellScanner cellScanner = committedResult.cellScanner();
    while (cellScanner.advance()) {
      Cell cell = cellScanner.current();
      byte[] family = CellUtil.cloneFamily(cell);
      byte[] qualifier = CellUtil.cloneQualifier(cell);
      Column column = new Column(family, qualifier);
      committedCells.put(column, cell);
    }
    CellScanner uncommittedCellScanner = uncommittedResult.cellScanner();
    while (uncommittedCellScanner.advance()) {
      Cell cell = uncommittedCellScanner.current();
      byte[] family = CellUtil.cloneFamily(cell);
      byte[] qualifier = CellUtil.cloneQualifier(cell);
      // The KeyValue type byte is what tells a put, a column delete and a family delete apart.
      byte typeByte = KeyValueUtil.ensureKeyValue(cell).getTypeByte();
      boolean familyDelete = typeByte == KeyValue.Type.DeleteFamily.getCode();
      //only merge the selected column; a family delete covers every column of its family.
      if (!familyDelete && !containsColumn(family, qualifier, originalScan.getFamilyMap())) {
        continue;
      }
      Column column = new Column(family, qualifier);
      if (KeyValue.isDelete(typeByte)) {
        // Iterates over a copy of the keys because matches are removed from the map inside the
        // loop; removing while iterating the HashMap's own key set would throw
        // ConcurrentModificationException.
        for (Column deleted : new ArrayList<Column>(committedCells.keySet())) {
          // Example: a DeleteFamily on f removes committed f:a and f:b but keeps g:a; a
          // DeleteColumn on f:a removes only f:a.
          if (familyDelete ? Bytes.equals(deleted.getFamily(), family) : deleted.equals(column)) {
            if (isConflict(committedCells.get(deleted))) {
              throw new LockConflictException("Find a conflict cell " + committedCells.get(deleted) + " with our write " + cell);
            }
            committedCells.remove(deleted);
          }
        }
      } else {
        // A conflict check runs only when a committed cell exists for the column; either way our
        // cell, stamped Long.MAX_VALUE by UncommittedScanner, takes the column's place.
        if (committedCells.containsKey(column)) {
          if (isConflict(committedCells.get(column))) {
            throw new LockConflictException("Find a conflict cell " + committedCells.get(column) + " with our write " + cell);
          }
          committedCells.put(column, cell);
        } else{
          committedCells.put(column,cell);
        }
      }
    }
    // A Result's cells go in column order, which HashMap iteration does not keep.
    Cell[] cells = committedCells.values().toArray(new Cell[0]);
    Arrays.sort(cells, KeyValue.COMPARATOR);
    // An empty map means our deletes removed every committed column and we added none, so next()
    // skips the row.
    return committedCells.isEmpty() ? null : Result.create(cells);
  }

  /**
   * The conflict rule belongs to the transaction; this method only forwards the committed cell to
   * it.
   */
  private boolean isConflict(Cell committedCell) {
    return transaction.isConflict(committedCell);
  }


  /**
   * Used only when the row has no committed counterpart, so delete markers have nothing to remove
   * and are simply dropped; puts in columns the scan did not select are dropped too, and null
   * means nothing is left.
   */
  private Result removeDeleteAndFillResult(Result result, Scan originalScan) throws IOException {
    Map<byte[], NavigableSet<byte[]>> maps = originalScan.getFamilyMap();
    List<Cell> cells = new ArrayList(result.rawCells().length);
    CellScanner cellScanner = uncommittedResult.cellScanner();
    while (cellScanner.advance()) {
      KeyValue kv = KeyValueUtil.ensureKeyValue(cellScanner.current());
      if (!KeyValue.isDelete(kv.getTypeByte()) && containsCell(kv, maps)) {
        cells.add(kv);
      }
    }
    if (cells.isEmpty()) {
      return null;
    }
    return Result.create(cells);
  }

  private boolean containsCell(Cell kv, Map<byte[], NavigableSet<byte[]>> maps) {
    byte[] family = CellUtil.cloneFamily(kv);
    byte[] qualifier = CellUtil.cloneQualifier(kv);
    return containsColumn(family, qualifier, maps);
  }

  /**
   * No family at all means every column was selected, and a family mapped to null the whole family.
   * A byte[] key in containsKey only matches if the map compares contents, as Scan's family map does.
   */
  private boolean containsColumn(byte[] family, byte[] qualifier, Map<byte[], NavigableSet<byte[]>> maps) {
    if (maps.isEmpty()
        || maps.containsKey(family) && (null == maps.get(family) || maps.get(family).contains(qualifier))) {
      return true;
    } else {
      return false;
    }
  }


  public byte[] getTableName() {
    return tableName;
  }

  @Override
  public void close() {
    // The flag makes later next() calls return null rather than reach the closed scanners.
    isClose = true;
    committedScanner.close();
    uncommittedScanner.close();
  }

  /**
   * Holds the transaction's uncommitted rows within the scan's range in memory, sorted by row
   * key, and serves them from the front for forward scans or from the back for reverse scans.
   */
  private static class UncommittedScanner extends AbstractClientScanner {
    /**
     * A LinkedList makes removal from either end constant time, which next() relies on.
     */
    private List<Result> results = new LinkedList<Result>();
    private boolean isReverse = false;
    private boolean isClose = false;

    private UncommittedScanner(Scan originalScan, Map<byte[], RowMutation> uncommitted) throws IOException {
      this.isReverse = originalScan.isReversed();
      // BYTES_COMPARATOR orders and de-duplicates row keys by their byte contents, the same
      // unsigned order HBase rows follow, which the merge in the outer next() depends on.
      Map<byte[], Result> uncommittedResults = new TreeMap(Bytes.BYTES_COMPARATOR);
      byte[] stopRow = originalScan.getStopRow();
      if (null != uncommitted && !uncommitted.isEmpty()) {
        for(byte[] rowKey:uncommitted.keySet()) {
          // Only rows in [startRow, stopRow) are kept, and an empty stop row means no upper bound.
          // Example: start "b", stop "d": "a" and "d" are skipped, "b" and "c" kept.
          if (Bytes.compareTo(rowKey, originalScan.getStartRow()) < 0
              || (stopRow.length > 0 && Bytes.compareTo(rowKey, stopRow) >= 0)) {
            continue;
          }
          List<ColumnMutation> columns=uncommitted.get(rowKey).mutationList();
          Cell[] cells=new Cell[columns.size()];
          int i=0;
          while(i<columns.size()){
            ColumnMutation column=columns.get(i);
            byte[] family=column.getFamily();
            byte[] qualifier=column.getQualifier();
            KeyValue.Type type=column.getType();
            // Each mutation becomes a cell stamped Long.MAX_VALUE; any type other than Put,
            // DeleteFamily or DeleteColumn aborts construction with an IOException.
            switch (type) {
              case Put:
              case DeleteFamily:
              case DeleteColumn:
                Cell cell = CellUtil.createCell(rowKey, family, qualifier, Long.MAX_VALUE, type.getCode(), column.getValue());
                cells[i]=cell;
                i++;
                break;
              default:
                throw new IOException("Just delete family and column, please check it!");
            }
          }
          Result result =  Result.create(cells);
          uncommittedResults.put(rowKey, result);
        }
      }
      // Rows enter the list already sorted, so next() only ever takes from one end.
      for (byte[] rowKey : uncommittedResults.keySet()) {
        results.add(uncommittedResults.get(rowKey));
      }
    }

    @Override
    public Result next() throws IOException {
      if (isClose) {
        return null;
      }
      if (results.isEmpty()) {
        return null;
      }
      // Reverse scans take the highest remaining row from the tail, forward scans the lowest from
      // the head.
      if (isReverse) {
        return results.remove(results.size() - 1);
      } else {
        return results.remove(0);
      }
    }

    @Override
    public void close() {
      // results becomes null here, which is why next() checks isClose before touching the list.
      isClose = true;
      results = null;
    }
  }
}
