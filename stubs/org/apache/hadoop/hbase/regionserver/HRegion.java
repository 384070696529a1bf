// Stand-in for the host store's HRegion: one region of a table read straight from its files, and
// written by adding a new file to each family it touches. A read merges the region's files, keeps
// the newest version of each column, applies delete markers, then the scan's filter (on the whole
// row), its row range and its columns.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads a region by loading every cell of its family files into memory and sorting them, with no
 * memstore or write-ahead log. The constructor's wal, conf and rsServices arguments are not used.
 */
public class HRegion {
  private static final AtomicLong FILE_SEQ = new AtomicLong();

  private final Path regionDir;
  private final FileSystem fs;
  private final HRegionInfo hri;
  private final HTableDescriptor htd;

  public HRegion(Path tableDir, Object wal, FileSystem fs, Configuration conf, HRegionInfo hri,
      HTableDescriptor htd, Object rsServices) {
    this.regionDir = new Path(tableDir, hri.getEncodedName());
    this.fs = fs;
    this.hri = hri;
    this.htd = htd;
  }

  public long initialize() throws IOException {
    if (!fs.exists(new Path(regionDir, HRegionFileSystem.REGION_INFO_FILE))) {
      throw new IOException("No region at " + regionDir);
    }
    // Returns 0 after only checking that .regioninfo exists. HBase's initialize opens the stores
    // and returns the next sequence id.
    return 0;
  }

  /**
   * Takes no lock and never refuses. In HBase this call fails if the region is closing and
   * otherwise holds it open for the operation.
   */
  public void startRegionOperation() {
  }

  public void closeRegionOperation() {
  }

  public void close(boolean abort) {
  }

  /** Writes the cells, all of this region, as one new file in each family they touch. */
  public void write(List<KeyValue> cells) throws IOException {
    Map<byte[], List<KeyValue>> byFamily = new TreeMap<byte[], List<KeyValue>>(Bytes.BYTES_COMPARATOR);
    for (KeyValue kv : cells) {
      byte[] family = kv.getFamily();
      if (!htd.hasFamily(family)) {
        throw new IOException("Column family " + Bytes.toString(family) + " does not exist in table "
            + htd.getNameAsString());
      }
      if (!byFamily.containsKey(family)) {
        byFamily.put(family, new ArrayList<KeyValue>());
      }
      byFamily.get(family).add(kv);
    }
    String name = String.format("%013d%06d", System.currentTimeMillis(), FILE_SEQ.incrementAndGet() % 1000000);
    for (Map.Entry<byte[], List<KeyValue>> e : byFamily.entrySet()) {
      List<KeyValue> kvs = e.getValue();
      Collections.sort(kvs, KeyValue.COMPARATOR);
      Path storeDir = HStore.getStoreHomedir(regionDir.getParent(), hri.getEncodedName(), e.getKey());
      HFile.Writer writer = new HFile.Writer(fs, new Path(storeDir, name), htd.getFamily(e.getKey()).getBlocksize());
      for (KeyValue kv : kvs) {
        writer.append(kv);
      }
      writer.close();
    }
  }

  public RegionScanner getScanner(final Scan scan) throws IOException {
    // Newest files first, so that of two equal keys the later write sorts first.
    List<KeyValue> all = new ArrayList<KeyValue>();
    for (HColumnDescriptor family : htd.getFamilies()) {
      Path dir = HStore.getStoreHomedir(regionDir.getParent(), hri.getEncodedName(), family.getName());
      if (!fs.exists(dir)) {
        continue;
      }
      FileStatus[] files = fs.listStatus(dir);
      Arrays.sort(files, Collections.reverseOrder());
      for (FileStatus file : files) {
        if (!file.getPath().getName().startsWith(".") && !StoreFileInfo.isReference(file.getPath())) {
          all.addAll(HFile.createReader(fs, file.getPath(), null, null).readAll());
        }
      }
    }
    Collections.sort(all, KeyValue.COMPARATOR);
    final List<KeyValue> cells = all;
    return new RegionScanner() {
      int pos = 0;

      // The limit is ignored, so a call adds every selected cell of one row. In HBase, a call
      // stops after limit cells.
      public boolean nextRaw(List<Cell> result, int limit) throws IOException {
        while (pos < cells.size()) {
          int end = pos;
          byte[] row = cells.get(pos).getRow();
          while (end < cells.size() && CellUtil.matchingRow(cells.get(end), row)) {
            end++;
          }
          List<KeyValue> rowCells = cells.subList(pos, end);
          pos = end;
          if (!hri.containsRow(row) || !scan.inRange(row)) {
            continue;
          }
          // Only the newest version of each column is kept, whatever the scan's max versions or
          // time range, both of which HBase applies.
          List<Cell> visible = visibleCells(rowCells);
          if (visible.isEmpty() || (scan.getFilter() != null && !scan.getFilter().accept(Result.create(visible)))) {
            continue;
          }
          List<Cell> selected = selectColumns(visible, scan.getFamilyMap());
          if (!selected.isEmpty()) {
            result.addAll(selected);
            return pos < cells.size();
          }
        }
        return false;
      }

      public void close() {
      }
    };
  }

  /** The newest put of each column of one row's sorted cells that no delete marker covers. */
  static List<Cell> visibleCells(List<KeyValue> rowCells) {
    List<Cell> visible = new ArrayList<Cell>();
    byte[] family = null;
    byte[] qualifier = null;
    long familyDeleted = -1;
    long columnDeleted = -1;
    boolean columnDone = false;
    Set<Long> versionsDeleted = new HashSet<Long>();
    for (KeyValue kv : rowCells) {
      if (family == null || !CellUtil.matchingFamily(kv, family)) {
        family = kv.getFamily();
        familyDeleted = -1;
        qualifier = null;
      }
      if (kv.getTypeByte() == KeyValue.Type.DeleteFamily.getCode()) {
        familyDeleted = Math.max(familyDeleted, kv.getTimestamp());
        continue;
      }
      if (qualifier == null || !CellUtil.matchingQualifier(kv, qualifier)) {
        qualifier = kv.getQualifier();
        columnDeleted = -1;
        columnDone = false;
        versionsDeleted.clear();
      }
      if (kv.getTypeByte() == KeyValue.Type.DeleteColumn.getCode()) {
        columnDeleted = Math.max(columnDeleted, kv.getTimestamp());
      } else if (kv.getTypeByte() == KeyValue.Type.Delete.getCode()) {
        versionsDeleted.add(kv.getTimestamp());
      } else if (!columnDone && kv.getTimestamp() > familyDeleted && kv.getTimestamp() > columnDeleted
          && !versionsDeleted.contains(kv.getTimestamp())) {
        visible.add(kv);
        columnDone = true;
      }
    }
    return visible;
  }

  /** The cells of the columns a scan names; all of them when it names none. */
  static List<Cell> selectColumns(List<Cell> cells, Map<byte[], NavigableSet<byte[]>> familyMap) {
    if (familyMap.isEmpty()) {
      return cells;
    }
    List<Cell> selected = new ArrayList<Cell>();
    for (Cell c : cells) {
      byte[] family = CellUtil.cloneFamily(c);
      if (familyMap.containsKey(family)
          && (familyMap.get(family) == null || familyMap.get(family).contains(CellUtil.cloneQualifier(c)))) {
        selected.add(c);
      }
    }
    return selected;
  }
}
