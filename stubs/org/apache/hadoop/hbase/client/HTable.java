// Stand-in for the host store's HTable: reads and writes one table of the store kept under
// hbase.rootdir (see FSUtils), region by region.
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;

public class HTable {
  private final Configuration conf;
  private final TableName tableName;
  private final FileSystem fs;
  private final Path tableDir;

  public HTable(Configuration conf, String tableName) throws IOException {
    this(conf, TableName.valueOf(tableName));
  }

  public HTable(Configuration conf, TableName tableName) throws IOException {
    this.conf = conf;
    this.tableName = tableName;
    this.tableDir = FSUtils.getTableDir(FSUtils.getRootDir(conf), tableName);
    this.fs = tableDir.getFileSystem(conf);
  }

  public Configuration getConfiguration() {
    return conf;
  }

  public TableName getName() {
    return tableName;
  }

  public HTableDescriptor getTableDescriptor() throws IOException {
    if (!fs.exists(tableDir)) {
      throw new IOException("Table " + tableName + " not found");
    }
    return FSTableDescriptors.getTableDescriptorFromFs(fs, tableDir);
  }

  /** The table's regions in key order. */
  private List<HRegionInfo> getRegions() throws IOException {
    getTableDescriptor();
    List<HRegionInfo> regions = new ArrayList<HRegionInfo>();
    for (FileStatus dir : fs.listStatus(tableDir)) {
      if (dir.isDirectory() && !dir.getPath().getName().startsWith(".")) {
        regions.add(HRegionFileSystem.loadRegionInfoFileContent(fs, dir.getPath()));
      }
    }
    Collections.sort(regions, new Comparator<HRegionInfo>() {
      public int compare(HRegionInfo a, HRegionInfo b) {
        return Bytes.compareTo(a.getStartKey(), b.getStartKey());
      }
    });
    return regions;
  }

  /** The regions from the one holding startKey to the one holding endKey (empty: the last). */
  public List<HRegionLocation> getRegionsInRange(byte[] startKey, byte[] endKey) throws IOException {
    List<HRegionLocation> locations = new ArrayList<HRegionLocation>();
    for (HRegionInfo hri : getRegions()) {
      if ((hri.getEndKey().length == 0 || Bytes.compareTo(hri.getEndKey(), startKey) > 0)
          && (endKey.length == 0 || Bytes.compareTo(hri.getStartKey(), endKey) <= 0)) {
        locations.add(new HRegionLocation(hri, "localhost"));
      }
    }
    return locations;
  }

  public List<HRegionLocation> getRegionsInRange(byte[] startKey, byte[] endKey, boolean reload)
      throws IOException {
    // The reload flag is ignored: regions are listed from the table directory on each call, so
    // there is no cached location to refresh.
    return getRegionsInRange(startKey, endKey);
  }

  private HRegion openRegion(HRegionInfo hri, HTableDescriptor htd) throws IOException {
    HRegion region = new HRegion(tableDir, null, fs, conf, hri, htd, null);
    region.initialize();
    return region;
  }

  /** Writes the cells into the regions holding their rows; a latest timestamp becomes now. */
  public void writeCells(List<KeyValue> cells) throws IOException {
    HTableDescriptor htd = getTableDescriptor();
    byte[] now = Bytes.toBytes(System.currentTimeMillis());
    for (HRegionInfo hri : getRegions()) {
      List<KeyValue> inRegion = new ArrayList<KeyValue>();
      for (KeyValue kv : cells) {
        if (hri.containsRow(kv.getRow())) {
          kv.updateLatestStamp(now);
          inRegion.add(kv);
        }
      }
      if (!inRegion.isEmpty()) {
        openRegion(hri, htd).write(inRegion);
      }
    }
  }

  public void put(Put put) throws IOException {
    put(Collections.singletonList(put));
  }

  /**
   * A Put with no cells adds nothing and writes nothing here, while HBase's HTable.put rejects it
   * with IllegalArgumentException.
   */
  public void put(List<Put> puts) throws IOException {
    List<KeyValue> cells = new ArrayList<KeyValue>();
    for (Put put : puts) {
      for (List<Cell> familyCells : put.getFamilyCellMap().values()) {
        for (Cell c : familyCells) {
          cells.add(KeyValueUtil.copyToNewKeyValue(c));
        }
      }
    }
    writeCells(cells);
  }

  public void delete(Delete delete) throws IOException {
    delete(Collections.singletonList(delete));
  }

  /** A delete that names no column removes every family of its row. */
  public void delete(List<Delete> deletes) throws IOException {
    List<KeyValue> cells = new ArrayList<KeyValue>();
    for (Delete delete : deletes) {
      if (delete.isEmpty()) {
        for (HColumnDescriptor family : getTableDescriptor().getFamilies()) {
          cells.add(new KeyValue(delete.getRow(), family.getName(), null, delete.getTimeStamp(),
              KeyValue.Type.DeleteFamily));
        }
      }
      for (List<Cell> familyCells : delete.getFamilyCellMap().values()) {
        for (Cell c : familyCells) {
          cells.add(KeyValueUtil.copyToNewKeyValue(c));
        }
      }
    }
    writeCells(cells);
  }

  public ResultScanner getScanner(final Scan scan) throws IOException {
    final HTableDescriptor htd = getTableDescriptor();
    final List<HRegionLocation> regions = getRegionsInRange(scan.getStartRow(), scan.getStopRow());
    return new AbstractClientScanner() {
      int next = 0;
      RegionScanner current = null;

      public Result next() throws IOException {
        while (true) {
          if (current != null) {
            List<Cell> cells = new ArrayList<Cell>();
            current.nextRaw(cells, scan.getBatch());
            if (!cells.isEmpty()) {
              return Result.create(cells);
            }
            current = null;
          }
          if (next == regions.size()) {
            return null;
          }
          current = openRegion(regions.get(next++).getRegionInfo(), htd).getScanner(scan);
        }
      }

      public void close() {
        next = regions.size();
        current = null;
      }
    };
  }

  /**
   * Does nothing, while HBase's HTable.close flushes buffered puts and releases its resources.
   */
  public void close() {
  }
}
