/*
 * Builds Hive input splits for an HBase table and reads them back. getSplits parses the job's
 * serialized Scan and, depending on a reader flag, asks TableSplitUtils for either per-region
 * HyperbaseTableSplits or TableParallelSplits carrying sub-splits, sized by job settings and
 * computed on a shared pool of 20 threads. When there are more splits than the configured map task
 * count, consecutive splits are grouped. The record reader loads a region's info and table
 * descriptor from the filesystem and scans the region files client-side through
 * ClientSideRegionScanner, not through a region server.
 */
package org.apache.hadoop.inceptor.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.ClientSideRegionScanner;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HyperbaseTableSplit;
import org.apache.hadoop.hbase.mapreduce.TableParallelSplit;
import org.apache.hadoop.hbase.mapreduce.TableSplitUtils;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class HiveHyperbaseInputFormat extends HiveHBaseTableInputFormat {
    private static final Log LOG = LogFactory.getLog(HiveHyperbaseInputFormat.class);

  /**
   * One fixed pool of 20 threads is shared by every getSplits call in the JVM.
   */
  private static ExecutorService pool = Executors.newFixedThreadPool(20);

  /**
   * Groups at most interval consecutive splits that share a region path. Example: interval 3 over
   * regions A,A,A,A,B gives [A0..A2], [A3], [B].
   */
  public static List<HyperbaseTableSplit> splitHyperbaseSplits(List<HyperbaseTableSplit> splits, int interval) throws IOException {
    List<HyperbaseTableSplit> newSplits = new ArrayList<HyperbaseTableSplit>();

    // interval must be at least 1, otherwise j stays 0 and i never advances; getSplits only calls
    // this when splits outnumber map tasks, which keeps its quotient at least 1.
    for (int i = 0; i < splits.size(); ) {
      int begin = i;
      String preRegion = splits.get(begin).getRegionPath();
      int j = 0;
      for (; j < interval && i + j < splits.size(); ++j) {
        // We can't merge splits of different region
        if (!splits.get(i + j).getRegionPath().equals(preRegion)) {
          break;
        }
      }
      int end = i + j - 1;
      i += j;

      HyperbaseTableSplit first = splits.get(begin);
      HyperbaseTableSplit last = splits.get(end);
      // The merged split takes the region path and locations of its first member, and spans from
      // the first member's start row to the last member's end row.
      HyperbaseTableSplit hyperbaseSplit = new HyperbaseTableSplit(first.getRegionPath(), Arrays.asList(first.getLocations()),
          first.getStartRow(), last.getEndRow());
      newSplits.add(hyperbaseSplit);
    }
    return newSplits;
  }


  /**
   * Groups fixed runs of interval splits regardless of region, with a shorter final group.
   * Example: 7 splits with interval 3 give groups [0..2], [3..5], [6].
   */
  public static List<TableParallelSplit> splitTableParalleSplits(List<TableParallelSplit> tableSplits, int interval) throws IOException {
    List<TableParallelSplit> result = new ArrayList<TableParallelSplit>();
    for (int i = 0; i < tableSplits.size(); i += interval) {
      int end = i + interval - 1;
      if (end >= tableSplits.size()) {
        end = tableSplits.size() - 1;
      }
      int start = i;
      List<Pair<byte[], byte[]>> subSplit = new ArrayList<Pair<byte[], byte[]>>();
      TableParallelSplit first = tableSplits.get(start);
      TableParallelSplit last = tableSplits.get(end);
      for (; start <= end; start++) {
        subSplit.addAll(tableSplits.get(start).getSubSplits());
      }
      // Sub-splits of every member are concatenated; table and region location come from the first
      // member, rows from first start to last end.
      TableParallelSplit paralleSplit = new TableParallelSplit(first.getTable(), first.getStartRow(), last.getEndRow(), first.getRegionLocation());
      paralleSplit.setSubSplits(subSplit);
      result.add(paralleSplit);
    }
    return result;
  }


  public static InputSplit[] getSplits(JobConf jobConf, HTable table) throws IOException {
    Scan s = InceptorHBaseInputFormat.convertStringToScan(jobConf.get(HBASE_MAPREDUCE_SCAN));

    // 0 or a negative value disables grouping, so every computed split is returned as is.
    int mapTasks = jobConf.getInt(HiveConf.ConfVars.HYPERBASE_MAP_TASKS.toString(), 0);
    if (jobConf.getBoolean(HiveConf.ConfVars.HYPERBASE_READER.toString(), false)) {
      // The default split size is 128 MiB (134217728 bytes).
      int splitSize = jobConf.getInt(HiveConf.ConfVars.HYPERBASE_READER_SPLIT_SIZE.toString(), 134217728);
      // Only the scan's first column family drives split sizing, so the scan must name at least
      // one family.
      List<HyperbaseTableSplit> splits = TableSplitUtils.getSplits(table, s.getFamilies()[0], HBaseConfiguration.create(jobConf),
          s.getStartRow(), s.getStopRow(), splitSize, pool);

      if (mapTasks > 0 && splits.size() > mapTasks) {
        // Integer division: 50 splits with 20 map tasks give interval 2 and about 25 groups, so
        // the result can still exceed mapTasks, and region boundaries can add more.
        int interval = (splits.size() / mapTasks);
        return splitHyperbaseSplits(splits, interval).toArray(new InputSplit[0]);
      } else {
        return splits.toArray(new InputSplit[0]);
      }
    } else {
      // Defaults are 1 GiB splits and 128 MiB sub-splits.
      int splitSize = jobConf.getInt(HiveConf.ConfVars.HYPERBASE_SPLIT_SIZE.toString(), 1024 * 1024 * 1024);
      int subSplitSize = jobConf.getInt(HiveConf.ConfVars.HYPERBASE_SUBSPLIT_SIZE.toString(), 134217728);
      List<TableParallelSplit> tableSplits = TableSplitUtils.getSplits(table, s.getFamilies()[0], HBaseConfiguration.create(jobConf),
          s.getStartRow(), s.getStopRow(), splitSize, subSplitSize, pool);

      if (mapTasks > 0 && tableSplits.size() > mapTasks) {
        int interval = (tableSplits.size() / mapTasks);
        return splitTableParalleSplits(tableSplits, interval).toArray(new InputSplit[0]);
      } else {
        return tableSplits.toArray(new InputSplit[0]);
      }
    }
  }

  @Override
  public RecordReader<ImmutableBytesWritable, ResultWarpper> getRecordReader(
      InputSplit split,
      JobConf jobConf,
      final Reporter reporter) throws IOException {
    // The split is cast to HyperbaseTableSplit, the type produced when the reader flag is on.
    return new HyperbaseRecordReader(jobConf, (HyperbaseTableSplit) split, getScan());
  }

  /**
   * Hyperbase record reader with a region snapshot.
   */
  public static final class HyperbaseRecordReader implements RecordReader<ImmutableBytesWritable, ResultWarpper> {

    private final HyperbaseTableSplit split;

    private final Configuration conf;
    private Scan scan;

    /**
     * hasCurrent marks that current holds a row fetched by createValue and not yet consumed by
     * next().
     */
    private boolean hasCurrent = false;
    private ResultWarpper current = null;
    /**
     * An IOException from createValue, which cannot throw it, is kept here until next() rethrows
     * it.
     */
    private IOException error = null;

    private ClientSideRegionScanner curScanner = null;

    public HyperbaseRecordReader(JobConf jobConf, HyperbaseTableSplit split, Scan scan) throws IOException {
      this.conf = HBaseConfiguration.create(jobConf);
      this.split = split;
      this.scan = scan;
      initRegionScanner();
    }

    /**
     * Acts as a toggle: with no open scanner it opens one for the split's region and returns true;
     * with an open scanner it closes it and returns false.
     */
    protected boolean initRegionScanner() throws IOException {
      if (curScanner != null) {
        curScanner.close();
        curScanner = null;
        return false;
      }

      // The region path's parent is the table directory, which is where the table descriptor is
      // read from.
      Path regionDir = new Path(split.getRegionPath());
      LOG.info("split : " + split);
      LOG.info("regionDir : " + regionDir);
      FileSystem fs = regionDir.getFileSystem(conf);

      // Load region infos.
      HRegionInfo hri = HRegionFileSystem.loadRegionInfoFileContent(fs, regionDir);

      // Load table desc.
      HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(fs, regionDir.getParent());

      // These settings are written onto the scan object passed to the reader, so that object is
      // changed for anyone else holding it.
      scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
      scan.setCacheBlocks(false);
      curScanner = new ClientSideRegionScanner(conf, fs, regionDir.getParent(), htd, hri, scan, null, true);
      return true;
    }

    @Override
    public float getProgress() throws IOException {
      return 0;
    }

    @Override
    public void close() throws IOException {
      if (curScanner != null) {
        curScanner.close();
        curScanner = null;
      }
    }

    @Override
    public ImmutableBytesWritable createKey() {
      return new ImmutableBytesWritable();
    }

    /**
     * The next row is fetched here rather than in next(). The hasCurrent flag makes repeated calls
     * return the same pending row until next() consumes it. Null means end of input; an
     * IOException is kept for next() to throw.
     */
    @Override
    public ResultWarpper createValue() {
      try {
        if (hasCurrent) {
          return current;
        }

        // Trace: with an open scanner and a row left, the row is returned; once the scanner is
        // exhausted, initRegionScanner closes it and returns false, so the loop ends and null
        // signals end of input.
        do {
          if (curScanner != null && (current = nextRaw()) != null) {
            hasCurrent = true;
            return current;
          }
        } while (initRegionScanner());
        return null;
      } catch (IOException e) {
        error = e;
        return null;
      }
    }

    @Override
    public long getPos() throws IOException {
      return 0;
    }

    /**
     * Callers must call createValue before each next(): next() does not fill value itself, it only
     * rethrows a stored error, treats a null value as end of input, and copies the row key.
     */
    @Override
    public boolean next(ImmutableBytesWritable rowKey, ResultWarpper value) throws IOException {
      if (error != null) {
        throw error;
      }
      if (value == null) {
        return false;
      }
      // Clearing the flag lets the following createValue call fetch a fresh row instead of
      // returning this one again.
      hasCurrent = false;
      rowKey.set(value.getResult().getRow());
      return true;
    }

    /**
     * A null from the region scanner means it is exhausted, and is passed on as null.
     */
    ResultWarpper nextRaw() throws IOException {
      Result result = curScanner.next();
      if (result != null) {
        return new ResultWarpper(result);
      } else {
        return null;
      }
    }
  }
}
