// Stand-in for the host store's TableSplitUtils: cuts each region in a row range into slices of
// about a given size, at the block boundaries of the family's largest file.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HDFSBlocksDistribution;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

public class TableSplitUtils {

  /** One split a slice of each region's rows in [startRow, stopRow). */
  public static List<HyperbaseTableSplit> getSplits(HTable table, byte[] family, Configuration conf,
      byte[] startRow, byte[] stopRow, int splitSize, ExecutorService pool) throws IOException {
    List<HyperbaseTableSplit> splits = new ArrayList<HyperbaseTableSplit>();
    Path tableDir = FSUtils.getTableDir(FSUtils.getRootDir(conf), table.getName());
    for (HRegionLocation location : table.getRegionsInRange(startRow, stopRow)) {
      HRegionInfo hri = location.getRegionInfo();
      Path storeDir = HStore.getStoreHomedir(tableDir, hri.getEncodedName(), family);
      for (Pair<byte[], byte[]> slice : slices(storeDir, hri, conf, startRow, stopRow, splitSize)) {
        splits.add(new HyperbaseTableSplit(new Path(tableDir, hri.getEncodedName()).toString(),
            hosts(storeDir, conf), slice.getFirst(), slice.getSecond()));
      }
    }
    return splits;
  }

  /** One split a slice of splitSize of each region, holding sub-slices of subSplitSize. */
  public static List<TableParallelSplit> getSplits(HTable table, byte[] family, Configuration conf,
      byte[] startRow, byte[] stopRow, int splitSize, int subSplitSize, ExecutorService pool) throws IOException {
    List<TableParallelSplit> splits = new ArrayList<TableParallelSplit>();
    Path tableDir = FSUtils.getTableDir(FSUtils.getRootDir(conf), table.getName());
    for (HRegionLocation location : table.getRegionsInRange(startRow, stopRow)) {
      HRegionInfo hri = location.getRegionInfo();
      Path storeDir = HStore.getStoreHomedir(tableDir, hri.getEncodedName(), family);
      for (Pair<byte[], byte[]> slice : slices(storeDir, hri, conf, startRow, stopRow, splitSize)) {
        TableParallelSplit split = new TableParallelSplit(table.getName(), slice.getFirst(), slice.getSecond(),
            location.getHostname());
        split.setSubSplits(slices(storeDir, hri, conf, slice.getFirst(), slice.getSecond(), subSplitSize));
        splits.add(split);
      }
    }
    return splits;
  }

  private static List<String> hosts(Path storeDir, Configuration conf) throws IOException {
    FileSystem fs = storeDir.getFileSystem(conf);
    HDFSBlocksDistribution distribution = new HDFSBlocksDistribution();
    for (FileStatus file : fs.listStatus(storeDir)) {
      distribution.add(FSUtils.computeHDFSBlocksDistribution(fs, file, 0, file.getLen()));
    }
    return distribution.getTopHosts();
  }

  /**
   * The region's part of [startRow, stopRow) cut into slices of about sliceSize bytes: a slice
   * spans sliceSize / (file length / block count) blocks of the largest file.
   */
  private static List<Pair<byte[], byte[]>> slices(Path storeDir, HRegionInfo hri, Configuration conf,
      byte[] startRow, byte[] stopRow, long sliceSize) throws IOException {
    byte[] start = Bytes.compareTo(startRow, hri.getStartKey()) > 0 ? startRow : hri.getStartKey();
    byte[] end = hri.getEndKey();
    if (stopRow.length != 0 && (end.length == 0 || Bytes.compareTo(stopRow, end) < 0)) {
      end = stopRow;
    }
    List<Pair<byte[], byte[]>> slices = new ArrayList<Pair<byte[], byte[]>>();
    FileSystem fs = storeDir.getFileSystem(conf);
    FileStatus largest = null;
    for (FileStatus file : fs.listStatus(storeDir)) {
      if (largest == null || file.getLen() > largest.getLen()) {
        largest = file;
      }
    }
    if (largest != null) {
      HFileBlockIndex.BlockIndexReader index = HFile.createReader(fs, largest.getPath(), null, conf)
          .getDataBlockIndexReader();
      int blocks = index.getRootBlockCount();
      int step = (int) Math.max(1, Math.ceil(1.0 * sliceSize * blocks / largest.getLen()));
      for (int i = step; i < blocks; i += step) {
        byte[] row = KeyValue.createKeyValueFromKey(index.getRootBlockKey(i)).getRow();
        if (Bytes.compareTo(row, start) > 0 && (end.length == 0 || Bytes.compareTo(row, end) < 0)) {
          slices.add(new Pair<byte[], byte[]>(start, row));
          start = row;
        }
      }
    }
    slices.add(new Pair<byte[], byte[]>(start, end));
    return slices;
  }
}
