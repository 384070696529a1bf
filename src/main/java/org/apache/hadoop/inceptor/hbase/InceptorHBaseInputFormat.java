/*
 * Plans Hive input splits for an HBase table from region and HFile metadata on the filesystem, and
 * reads each split by opening its regions directly rather than through region servers. Planning
 * lists the regions in the scan range, takes one store file per region and steps through its root
 * block index keys, cutting contiguous row ranges of about the configured byte size; a Cutter can
 * round each stop row. When a snapshot name is configured, region directories are resolved under
 * the table's snapshot directory, and the snapshot is taken again on every retry. Each
 * InceptorRangeSplit, serialized with write and readFields, carries region directory paths, up to
 * three hosts and a row range, and InceptorRangeRecordReader opens those regions one after another
 * and scans that range. getCogroupRangeSplits instead maps key ranges given by the caller onto a
 * table's regions.
 */
package org.apache.hadoop.inceptor.hbase;

import com.google.protobuf.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HDFSBlocksDistribution;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.Reference;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseSerDe.ColumnMapping;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public final class InceptorHBaseInputFormat extends
    HiveHBaseTableInputFormat {

  final static Log LOG = LogFactory.getLog(InceptorHBaseInputFormat.class);

  static ExecutorService pool = Executors.newFixedThreadPool(20);

  /**
   * Turns a row key taken from an HFile block index into the stop row of a split, so split
   * boundaries fall on a key prefix; getSplits calls it only for non-empty keys.
   */
  public static interface Cutter {
    public byte[] cut(byte[] rowkey) throws DataMayCorruptException;
  }

  /**
   * Rejects every entry whose name starts with a dot, so dot-prefixed files and directories inside
   * region and store directories are never listed; any other name passes, and getMaxHFile then
   * keeps only directories that name a table family.
   */
  static PathFilter REGION_HFILE_FILTER = new PathFilter() {

    @Override
    public boolean accept(Path path) {
      if (path.getName().startsWith(".")) {
        return false;
      }
      return true;
    }
  };

  /**
   * One unit of work: the region directories to open, the preferred hosts, and the row range the
   * reader puts into its Scan, where an empty start or stop row leaves that side unbounded.
   */
  public final static class InceptorRangeSplit implements InputSplit,
      Writable {

    /**
     * Full region directory paths rather than bare region names; the reader builds a Path from
     * each entry and opens them in list order.
     */
    private List<String> regionNames;
    private String[] locations;
    private byte[] startRow = HConstants.EMPTY_START_ROW;
    private byte[] stopRow = HConstants.EMPTY_END_ROW;

    public InceptorRangeSplit() {
    }

    /**
     * Keeps at most the first three locations, and locationList must not be null because its size
     * is read first. regionNames is stored as given, so each caller hands over a list it does not
     * reuse.
     */
    public InceptorRangeSplit(List<String> regionNames,
        List<String> locationList, byte[] startRow, byte[] stopRow) {
      this.regionNames = regionNames;
      List<String> list = locationList;
      // subList is only a view of the caller's list; the toArray call below copies it, so later
      // changes to locationList do not reach the split.
      if (locationList.size() > 3) {
        list = locationList.subList(0, 3);
      }
      LOG.info("split startRow : " + Bytes.toString(startRow) + ", stopRow : " + Bytes.toString(stopRow));
      for (String host : list) {
        LOG.info("use host : " + host);
      }
      this.locations = list.toArray(new String[list.size()]);
      this.startRow = startRow;
      this.stopRow = stopRow;
    }

    public List<String> getRegionNames() {
      return regionNames;
    }

    public void setRegionNames(List<String> regionNames) {
      this.regionNames = regionNames;
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public void setStartRow(byte[] startRow) {
      this.startRow = startRow;
    }

    public byte[] getEndRow() {
      return stopRow;
    }

    public void setEndRow(byte[] stopRow) {
      this.stopRow = stopRow;
    }

    public void setLocations(String[] locations) {
      this.locations = locations;
    }

    /**
     * The reported length is the number of locations, not a byte count.
     */
    @Override
    public long getLength() throws IOException {
      return locations.length;
    }

    @Override
    public String[] getLocations() throws IOException {
      return locations;
    }

    /**
     * Reads fields in exactly the order write emits them: region count and paths, location count
     * and hosts, then start and stop rows as length-prefixed byte arrays. The no-argument
     * constructor plus this method rebuilds a split on the task side.
     */
    @Override
    public void readFields(DataInput in) throws IOException {
      int size = in.readInt();
      regionNames = new ArrayList<String>(size);
      for (int i = 0; i < size; ++i) {
        regionNames.add(Text.readString(in));
      }
      int locLength = in.readInt();
      locations = new String[locLength];
      for (int i = 0; i < locLength; ++i) {
        locations[i] = Text.readString(in);
      }
      startRow = Bytes.readByteArray(in);
      stopRow = Bytes.readByteArray(in);
    }

    /**
     * regionNames and locations must both be set; a split built with the no-argument constructor
     * and never filled cannot be written.
     */
    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(regionNames.size());
      for (String region : regionNames) {
        Text.writeString(out, region);
      }
      out.writeInt(locations.length);
      for (String l : locations) {
        Text.writeString(out, l);
      }
      Bytes.writeByteArray(out, startRow);
      Bytes.writeByteArray(out, stopRow);
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("RegionNames:" + regionNames.toString()).append(
          "\nLocations:").append(Arrays.asList(locations).toString())
          .append("\nStartRow:" + Bytes.toString(startRow)).append(
              ",StopRow:" + Bytes.toString(stopRow));
      return sb.toString();
    }

  }

  /**
   * Reads a split region by region: idx is the next region to open, curRegion and curScanner are
   * the open one, and more records whether curScanner reported further rows. In the mapred loop
   * rows come out of createValue, which also moves between regions; next only raises a stored
   * error and copies the row key.
   */
  public static final class InceptorRangeRecordReader implements
      RecordReader<ImmutableBytesWritable, ResultWarpper> {
    private final InceptorRangeSplit split;
    private final Configuration conf;
    private Scan scan;
    private int idx;
    private HRegion curRegion;
    private RegionScanner curScanner;
    private List<Cell> values;
    private Result result = null;
    private ImmutableBytesWritable row = null;
    private boolean more;
    private boolean hasCurrent = false;
    private ResultWarpper current = null;
    private IOException error = null;

    /**
     * The first region is opened during construction, so an unreadable region or a bad column
     * mapping fails getRecordReader itself.
     */
    public InceptorRangeRecordReader(JobConf jobConf,
        InceptorRangeSplit split) throws IOException {
      this.conf = HBaseConfiguration.create(jobConf);
      this.split = split;
      initNextRegionScanner();
    }

    /**
     * Closes the current scanner and region, then opens the region at idx with a fresh Scan built
     * from the configuration and returns true; returns false once every listed region has been
     * opened. idx is incremented only after a successful open, so it counts opened regions.
     */
    protected boolean initNextRegionScanner() throws IOException {
      if (curScanner != null) {
        curScanner.close();
        curScanner = null;
        if (curRegion != null) {
          curRegion.closeRegionOperation();
          curRegion.close(true);
        }
      }
      // After the last region idx equals the list size; an empty region list makes the first call
      // return false, leaving curScanner null so the reader yields no rows.
      if (idx == split.regionNames.size()) {
        return false;
      }
      String regionName = split.regionNames.get(idx);
      // The region info is read from a file inside the region directory, and the directory's
      // parent is treated as the table directory for both the descriptor and the region itself.
      Path regionDir = new Path(regionName);
      FileSystem fs = regionDir.getFileSystem(conf);
      HRegionInfo hri = HRegionFileSystem.loadRegionInfoFileContent(fs,
          regionDir);
      scan = new Scan();
      // The index column and further attributes taken from the job configuration are applied to
      // every per-region Scan.
      String indexColumn = conf.get(HiveConf.ConfVars.HBASE_USE_INDEX.toString());
      scan.setIndexColumn(Bytes.toBytes(indexColumn));
      InceptorHBaseInputFormat.AddHyperbaseAttr(scan,conf);
      
      // Every region in the split is scanned with the same split-wide row range; the range is not
      // narrowed to the region's own bounds.
      scan.setStartRow(split.startRow);
      scan.setStopRow(split.stopRow);
      scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
      // Block caching is switched off for this one-pass read.
      scan.setCacheBlocks(false);
      String hbaseColumnsMapping = conf
          .get(HBaseSerDe.HBASE_COLUMNS_MAPPING);
      List<Integer> readColIDs = ColumnProjectionUtils
          .getReadColumnIDs(conf);
      List<ColumnMapping> columnsMapping = null;
      try {
        columnsMapping = HBaseSerDe
            .parseColumnsMapping(hbaseColumnsMapping);
      } catch (SerDeException e) {
        throw new IOException(e);
      }

      // Projection ids index into the column mapping, so asking for more columns than are mapped
      // is rejected before any lookup.
      if (columnsMapping.size() < readColIDs.size()) {
        throw new IOException(
            "Cannot read more columns than the given table contains.");
      }
      // An empty projection list means read everything: addAll is true, empty stays true, and the
      // loop further down adds every non-key column. Otherwise each projected non-key column or
      // family is added and empty becomes false.
      boolean addAll = (readColIDs.size() == 0);
      boolean empty = true;
      if (!addAll) {
        for (int i : readColIDs) {
          ColumnMapping colMap = columnsMapping.get(i);
          // The row key is not stored as a column, so it never goes into the Scan.
          if (colMap.hbaseRowKey) {
            continue;
          }
          // A mapping without a qualifier covers a whole family, so the family is added instead of
          // a single column.
          if (colMap.qualifierName == null) {
            scan.addFamily(colMap.familyNameBytes);
          } else {
            scan.addColumn(colMap.familyNameBytes,
                colMap.qualifierNameBytes);
          }
          empty = false;
        }
      }
      // Also reached when only the row key was projected. Example: mapping ":key,cf:a,cf:b" with
      // projection [0] adds nothing above, so this loop adds cf:a and then breaks, ensuring the
      // scan still returns a cell for each row.
      if (empty) {
        for (int i = 0; i < columnsMapping.size(); i++) {
          ColumnMapping colMap = columnsMapping.get(i);
          if (colMap.hbaseRowKey) {
            continue;
          }

          if (colMap.qualifierName == null) {
            scan.addFamily(colMap.familyNameBytes);
          } else {
            scan.addColumn(colMap.familyNameBytes,
                colMap.qualifierNameBytes);
          }
          if (!addAll) {
            break;
          }
        }
      }
      // The table descriptor is read from the table directory on disk, and the region is then
      // opened by this process from the filesystem.
      HTableDescriptor htd = FSTableDescriptors
          .getTableDescriptorFromFs(fs, regionDir.getParent());
      curRegion = openRegion(regionDir.getParent(), fs, conf, hri, htd);
      curScanner = curRegion.getScanner(scan);
      // One cell list is reused for every row read from this region.
      values = new ArrayList<Cell>();
      more = true;
      // The region operation is balanced by closeRegionOperation() when the reader moves to the
      // next region or is closed.
      curRegion.startRegionOperation();
      // Clears the last key and value so getCurrentKey and getCurrentValue never show a row from
      // the previous region.
      this.result = null;
      this.row = null;
      ++idx;
      return true;
    }

    /**
     * Builds an HRegion over the table directory, passing null for the other constructor
     * arguments, and initializes it so its stores are loaded; the caller owns closing it.
     */
    private HRegion openRegion(Path tableDir, FileSystem fs,
        Configuration conf, HRegionInfo hri, HTableDescriptor htd)
        throws IOException {
      HRegion r = new HRegion(tableDir, null, fs, conf, hri, htd,
          null);
      r.initialize();
      return r;
    }

    /**
     * Steps within the current region only: it returns false when the scanner already reported no
     * more rows or returned no cells, and never opens the next region. The key object is created
     * once and reused.
     */
    public boolean nextKeyValue() throws IOException,
        InterruptedException {
      values.clear();
      if (!more) {
        return false;
      }
      // getBatch limits the cells fetched per call. more is stored before values is checked, so a
      // final row that arrives together with more becoming false is still returned.
      this.more = curScanner.nextRaw(values, scan.getBatch());
      if (values == null || values.isEmpty()) {
        return false;
      }
      this.result = Result.create(values);
      if (this.row == null) {
        this.row = new ImmutableBytesWritable();
      }
      this.row.set(result.getRow());
      return true;
    }

    public ImmutableBytesWritable getCurrentKey() throws IOException,
        InterruptedException {
      return this.row;
    }

    public Result getCurrentValue() throws IOException,
        InterruptedException {
      return this.result;
    }

    public float getProgress() throws IOException {
      return 0;
    }

    /**
     * Only the region still open is closed here; earlier ones were closed by
     * initNextRegionScanner. curRegion is set whenever curScanner is, since both are assigned
     * together.
     */
    @Override
    public void close() throws IOException {
      if (curScanner != null) {
        curScanner.close();
        curScanner = null;
        curRegion.closeRegionOperation();
        curRegion.close(true);
      }
    }

    @Override
    public ImmutableBytesWritable createKey() {
      return new ImmutableBytesWritable();
    }

    /**
     * The value is read here, not in next(). hasCurrent keeps the same row from being returned
     * again until next() consumes it. Exhausted regions are skipped by opening the next one, and
     * null marks the end of input; an IO error is kept for next() to throw.
     */
    @Override
    public ResultWarpper createValue() {
      try {
        if (hasCurrent) {
          return this.current;
        }
        // Tries the open scanner first; when it yields nothing, the next region is opened and
        // tried, so regions holding no rows in range are passed over. After the last region
        // initNextRegionScanner leaves curScanner null and returns false, ending the loop.
        do {
          if (curScanner != null && more) {
            if ((this.current = nextRaw()) != null) {
              hasCurrent = true;
              return this.current;
            }
          }
        } while (initNextRegionScanner());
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
     * value is expected to be the object createValue just returned. The error check comes first so
     * a failed read is raised rather than taken as end of input; a null value means end of input.
     * Clearing hasCurrent lets the following createValue fetch a new row.
     */
    @Override
    public boolean next(ImmutableBytesWritable rowKey, ResultWarpper value)
        throws IOException {
      if (error != null) {
        throw error;
      }
      if (value == null) {
        return false;
      }
      hasCurrent = false;
      rowKey.set(value.getResult().getRow());
      return true;
    }

    /**
     * Reads one row, or one batch of its cells, from the current scanner into a new wrapper;
     * returns null when no cells come back, with more left as the scanner reported it.
     */
    ResultWarpper nextRaw() throws IOException {
      values.clear();
      more = curScanner.nextRaw(values, scan.getBatch());
      if (values == null || values.isEmpty())
        return null;
      return new ResultWarpper(Result.create(values));
    }

  }

  /**
   * The split must be an InceptorRangeSplit as produced by getSplits; any other type fails the
   * cast.
   */
  @Override
  public RecordReader<ImmutableBytesWritable, ResultWarpper> getRecordReader(
      InputSplit split, JobConf jobConf, Reporter reporter)
      throws IOException {
    return new InceptorRangeRecordReader(jobConf,
        (InceptorRangeSplit) split);
  }

  /**
   * Split sizes follow from HFile block indexes and the configured split size. No key columns are
   * passed, so the cutter is either a DelimiterCutter or none.
   */
  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numSplits)
      throws IOException {
    return getSplits(jobConf, buildCutter(jobConf, null));
  }

  /**
   * The table name comes from the Hive HBase table property in the job.
   */
  public static InputSplit[] getSplits(JobConf jobConf, Cutter cutter) throws IOException {
    String tableName = jobConf.get(HBaseSerDe.HBASE_TABLE_NAME);
    List<InceptorRangeSplit> splits = getSplits(tableName,
        HBaseConfiguration.create(jobConf), cutter);
    return splits.toArray(new InputSplit[0]);
  }

  /**
   * Searches dir for a store file, descending only into directories named after a table family
   * that is not a local index family. Among the plain files of one directory the largest effective
   * size wins, a reference counting as half its target's length; a subdirectory's result is
   * compared with size 0, so it is taken only when nothing was chosen yet. Returns null if nothing
   * qualifies.
   */
  private static FileStatus getMaxHFile(HTableDescriptor htd,
      FileSystem fs, Path dir) throws IOException {
    FileStatus max = null;
    FileStatus[] list = fs.listStatus(dir, REGION_HFILE_FILTER);
    long maxSize = 0L;
    for (FileStatus status : list) {
      long size = 0L;
      FileStatus temp = null;
      if (status.isDir()) {
        HColumnDescriptor hcd = htd.getFamily(Bytes.toBytes(status
            .getPath().getName()));
        if (hcd == null || hcd.isLocalIndexFamily()) {
          continue;
        }
        temp = getMaxHFile(htd, fs, status.getPath());
      } else {
        temp = status;
        if (!StoreFileInfo.isReference(temp.getPath())) {
          size = temp.getLen();
        } else {
          Path referencePath = StoreFileInfo.getReferredToFile(temp.getPath());
          try {
            // A reference covers one half of its parent file, so half the parent's length is used
            // as its size; a reference whose target is gone is left out.
            size = fs.listStatus(referencePath)[0].getLen() / 2;
          } catch (FileNotFoundException e) {
            LOG.warn("Could not found the referenced file. It may be deleted.");
            temp = null;
          }
        }
      }
      if (temp != null && (max == null || size > maxSize)) {
        max = temp;
        maxSize = size;
      }
    }
    return max;
  }

  /**
   * Adds up the lengths of every file under dir, recursing into subdirectories, with the filter
   * applied at each level; an empty directory gives 0.
   */
  public static long getDirSize(FileSystem fs, Path dir, PathFilter filter)
      throws IOException {
    FileStatus[] list = fs.listStatus(dir, filter);
    long totalSize = 0L;
    for (FileStatus status : list) {
      if (status.isDir()) {
        totalSize += getDirSize(fs, status.getPath(), filter);
      } else {
        totalSize += status.getLen();
      }
    }
    return totalSize;
  }

  /**
   * Maps caller-given key ranges onto the table's regions and fills splits with one split per
   * range. Returns the largest estimated split size, used by callers as a measure of the biggest
   * split.
   */
  public static long getCogroupRangeSplits(List<InceptorRangeSplit> splits,
      String tableName, Configuration jobConf,
      List<Pair<byte[], byte[]>> startEndKeys) throws IOException {
    Configuration conf = HBaseConfiguration.create(jobConf);
    HTable table = new HTable(conf, tableName);

    String snapshotName = conf.get("hyperbase.snapshot.uuid");

    HBaseAdmin hba = new HBaseAdmin(conf);
    Path tableDir = new Path(conf.get(HConstants.HBASE_DIR), tableName);
    HTableDescriptor htd = table.getTableDescriptor();

    Path currentDir = tableDir;
    boolean useSnapshot = false;
    if (snapshotName != null && !snapshotName.isEmpty()) {
      currentDir = new Path(tableDir, ".snapshot/" + snapshotName.trim());
      useSnapshot = true;
    }
    // Up to ten attempts. A RetryGSException, raised for a missing store directory, drops the
    // snapshot and tries again; a ServiceException from snapshotting retries without cleanup; any
    // other IOException closes the clients and propagates. splits is cleared at the start of each
    // try so partial results do not pile up.
    int numRetries = 10;
    for (int tries = 0; tries < numRetries; ++tries) {
      splits.clear();
      try {
        if (useSnapshot) {
          hba.ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName));
        }
        List<HRegionLocation> regionList = table.getRegionsInRange(
            HConstants.EMPTY_BYTE_ARRAY, HConstants.EMPTY_BYTE_ARRAY);
        long maxRegionSize = 0;
        int splitIndex = 0;
        int regionIndex = 0;
        List<String> hosts = null;
        List<String> regionNames = new ArrayList<String>();
        // Ranges are consumed in list order and regions are only ever moved past, so the ranges
        // must be in ascending key order. A split's region list runs from the first region its
        // range reaches to the region where it ends.
        while (regionIndex < regionList.size()
            && splitIndex < startEndKeys.size()) {
          // The range starts at or after this region's end, so the region holds none of it and is
          // skipped without being listed.
          if (regionList.get(regionIndex).getRegionInfo().getEndKey().length != 0
              && Bytes.compareTo(startEndKeys.get(splitIndex).getFirst(),
                  regionList.get(regionIndex).getRegionInfo().getEndKey()) >= 0) {
            // continue check for next range
            ++regionIndex;
          } else if (regionList.get(regionIndex).getRegionInfo().getEndKey().length != 0
              && (startEndKeys.get(splitIndex).getSecond().length == 0
                  || Bytes.compareTo(startEndKeys.get(splitIndex).getSecond(),
                  regionList.get(regionIndex).getRegionInfo().getEndKey()) >= 0)) {
            // next region
            regionNames.add(currentDir
                + "/"
                + regionList.get(regionIndex).getRegionInfo()
                    .getEncodedName());
            // The range runs to or past this region's end, so the whole region joins the split and
            // the walk moves on; hosts is reset so they are taken from the region where the range
            // ends.
            ++regionIndex;
            hosts = null;
          } else {
            // The range ends inside this region, or the region is the last one. regionIndex is not
            // advanced, so the next range can start in the same region. Example: regions ending at
            // "m" and open-ended, ranges [a,c) and [c,p) give splits over [r0] and [r0,r1].
            regionNames.add(currentDir
                + "/"
                + regionList.get(regionIndex).getRegionInfo()
                    .getEncodedName());
            // When consecutive ranges end in the same region, the hosts computed for the earlier
            // split are reused.
            if (hosts == null) {
              hosts = computeHDFSBlocksDistribution(
                  conf,
                  htd,
                  regionList.get(regionIndex).getRegionInfo()
                      .getEncodedName(), snapshotName)
                  .getTopHosts();
            }
            long estimatedSize = estimateSplitSize(tableName, conf, regionNames);
            if (estimatedSize > maxRegionSize) {
              maxRegionSize = estimatedSize;
            }
            splits.add(new InceptorRangeSplit(regionNames, hosts,
                startEndKeys.get(splitIndex).getFirst(), startEndKeys
                    .get(splitIndex).getSecond()));
            regionNames = new ArrayList<String>();
            ++splitIndex;
          }
        }
        // Both clients are closed on each path out of the method.
        hba.close();
        table.close();
        return maxRegionSize;
      } catch (RetryGSException gs) {
        if (useSnapshot) {
          try {
            hba.ligthWeightDeleteSnapshot(snapshotName, TableName.valueOf(tableName));
          } catch (ServiceException e) {
            e.printStackTrace();
          }
        }
      } catch (ServiceException se) {
        // no need for process
      } catch (IOException e) {
        hba.close();
        table.close();
        throw e;
      }
    }
    hba.close();
    table.close();
    throw new IOException("Failed getting co-group range splits.");
  }

  /**
   * Measures only the regions strictly between the first and last in the list, whose ranges may be
   * only partly covered. Example: [r0,r1,r2,r3] sums the directory sizes of r1 and r2; lists of
   * one or two regions estimate 0.
   */
  private static long estimateSplitSize(String tableName, Configuration conf,
      List<String> regionNames) throws IOException {
    if (regionNames.size() > 2) {
      Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
      FileSystem fs = rootDir.getFileSystem(conf);
      Path tableDir = new Path(rootDir, tableName);
      long size = 0L;
      for (int i = 1; i < regionNames.size() - 1; ++i) {
        size += getDirSize(fs, new Path(regionNames.get(i)),
            REGION_HFILE_FILTER);
      }
      return size;
    }
    return 0L;
  }

  /**
   * Runs the full split planning and keeps only each split's row range, as start/stop pairs in the
   * form getCogroupRangeSplits accepts.
   */
  @SuppressWarnings("unchecked")
  public static List<Pair<byte[], byte[]>> getSplitStartEndkeys(
      String tableName, Configuration conf, Cutter cutter) throws IOException {
    List<Pair<byte[], byte[]>> startEndKeys = new ArrayList<Pair<byte[], byte[]>>();
    List<InceptorRangeSplit> splits = getSplits(tableName, conf, cutter);
    for (InceptorRangeSplit split : splits) {
      startEndKeys.add(new Pair(split.startRow, split.stopRow));
    }
    return startEndKeys;
  }

  /**
   * Walks regions in key order and, in each, the root block index of its chosen store file: every
   * slice index entries become one split, so a split holds about baseSize bytes of that file.
   * Ranges are contiguous; each split starts at the previous stop row, curRegions gathers the
   * region directories the pending split touches, and a split is emitted when the next one is cut
   * or after the last region.
   */
  public static List<InceptorRangeSplit> getSplits(String tableName, Configuration conf, Cutter cutter)
      throws IOException {
    HTable table = new HTable(conf, tableName);
    Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
    FileSystem fs = rootDir.getFileSystem(conf);
    Path tableDir = FSUtils.getTableDir(rootDir, TableName.valueOf(tableName));
    Path currentDir = tableDir;
    HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(
        fs, tableDir);
    // Target bytes per split, 64 MB unless configured.
    long baseSize = conf.getLong(HiveConf.ConfVars.HYPERBASE_READER_SPLIT_SIZE.toString(),
        64L * 1024L * 1024L); // by defaults
    
    String snapshotName = conf.get("hyperbase.snapshot.uuid");
    boolean useSnapshot = false;
    if (snapshotName != null && !snapshotName.isEmpty()) {
      currentDir = new Path(tableDir, ".snapshot/" + snapshotName.trim());
      useSnapshot = true;
    }
    // The serialized scan set for the job supplies the overall row range; without one the whole
    // table is planned.
    Scan scan = convertStringToScan(conf.get(HBASE_MAPREDUCE_SCAN));
    if (scan == null) {
      scan = new Scan();
    }
    // startKey is the start of the split being cut and carries across regions, so one split can
    // span a region boundary.
    byte[] startKey = HConstants.EMPTY_BYTE_ARRAY;
    byte[] scanStartRow = scan.getStartRow();
    byte[] scanStopRow = scan.getStopRow();
    HBaseAdmin hba = new HBaseAdmin(conf);
    int numRetries = 10;
    // A missing store directory, or a snapshot that fails, starts the next try; every other path
    // out of the loop body returns.
    retry:
    for (int tries = 0; tries < numRetries; ++tries) {
      // The snapshot is taken on each try, and its directory is used as the base path for region
      // data.
      if (useSnapshot) {
        try {
          hba.ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName));
        } catch (ServiceException e) {
          e.printStackTrace();
          continue retry;
        }
      }
      // The true argument asks the client to reload region locations instead of using cached ones.
      List<HRegionLocation> regionList = table.getRegionsInRange(
          scan.getStartRow(), scan.getStopRow(), true);
      List<InceptorRangeSplit> rangeSplits = new ArrayList<InceptorRangeSplit>();
      // Range of the pending split; both stay null until the first cut, and each later cut first
      // emits the pending split.
      byte[] curStartKey = null;
      byte[] curStopKey = null;
      Set<String> curRegions = new LinkedHashSet<String>();
      List<String> curLocations = null;
      // hosts belongs to the region under examination; curLocations is the hosts list captured
      // when the pending split was cut.
      List<String> hosts = null;
      for (int i = 0; i < regionList.size(); ++i) {
        Path regionPath = new Path(currentDir, regionList.get(i)
            .getRegionInfo().getEncodedName());
        // The first region always joins the first split, even without a store file, and cutting
        // starts from the scan's start row.
        if (i == 0) {
          startKey = scanStartRow;
          curRegions.add(regionPath.toString());
        }
        FileStatus maxInRegion = getMaxHFile(htd, fs, regionPath);
        // A region without a usable store file adds no cut points and, unless it is the first, is
        // listed in no split.
        if (maxInRegion == null) {
          continue;
        }

        boolean isReference = false;
        Reference reference = null;
        Path referencePath = null;
        long maxLength = maxInRegion.getLen();
        // For a reference the parent file's block index is read, and its length is halved to
        // estimate the half this region owns.
        if (StoreFileInfo.isReference(maxInRegion.getPath())) {
          isReference = true;
          reference = Reference.read(fs, maxInRegion.getPath());
          referencePath = StoreFileInfo.getReferredToFile(maxInRegion.getPath());
          maxLength = fs.getFileStatus(referencePath).getLen() / 2;
        }

        // Hosts are computed for each region with a store file; a missing store directory drops
        // the snapshot and restarts the whole plan.
        try {
          hosts = computeHDFSBlocksDistribution(conf, htd,
              regionList.get(i).getRegionInfo().getEncodedName(),
              snapshotName).getTopHosts();
        } catch (RetryGSException gse) {
          if (useSnapshot) {
            try {
              hba.ligthWeightDeleteSnapshot(snapshotName, TableName.valueOf(tableName));
            } catch (ServiceException e) {
              e.printStackTrace();
            }
          }
          continue retry;
        }

        // The family name is the store file's parent directory name, needed for the reader's cache
        // configuration.
        String[] pathParts = maxInRegion.getPath().toUri().toString()
            .split("\\/");
        HColumnDescriptor family = htd.getFamily(Bytes
            .toBytes(pathParts[pathParts.length - 2]));
        HFile.Reader reader = HFile.createReader(
            maxInRegion.getPath().getFileSystem(conf),
            !isReference ? maxInRegion.getPath() : referencePath,
            new CacheConfig(conf, family), conf);
        HFileBlockIndex.BlockIndexReader indexReader = reader
            .getDataBlockIndexReader();

        byte[][] blockKeys = null;
        try {
          // The root-level index keys are read from a private field by reflection; each is the
          // first key of a block the root index points to and serves as a candidate cut point.
          Field keys = indexReader.getClass().getDeclaredField("blockKeys");
          keys.setAccessible(true);
          blockKeys = (byte[][]) keys.get(indexReader);
          // Index entries per split, assuming blocks of equal size. Example: baseSize 64 MB, 40
          // root entries, maxLength 640 MB gives ceil(64 * 40 / 640) = 4.
          int slice = (int) Math
              .ceil((1.0D * baseSize * indexReader.getRootBlockCount())
                  / maxLength);
          int startIndex = 0;
          int maxIndex = indexReader.getRootBlockCount();

          // splitIndex is the first block key whose row is at or after the reference's split row.
          // Example: rows [a,c,e,g] and split row d give 2; a top reference starts at entry 2, a
          // bottom one stops at maxIndex 1.
          if (isReference) {
            byte[] splitKey = KeyValue.createKeyValueFromKey(reference.getSplitKey()).getRow();
            int splitIndex = 0;
            while (splitIndex < blockKeys.length) {
              if (Bytes.compareTo(KeyValue.createKeyValueFromKey(blockKeys[splitIndex]).getRow(), splitKey) >= 0) {
                break;
              }
              splitIndex++;
            }

            if (Reference.isTopFileRegion(reference.getFileRegion())) {
              startIndex = splitIndex;
            } else {
              maxIndex = splitIndex - 1;
            }
          }

          // A running start row past this region's start means the pending split already reaches
          // into this region, so the region is recorded for it.
          if (Bytes.compareTo(startKey, regionList.get(i).getRegionInfo()
              .getStartKey()) > 0) {
            curRegions.add(regionPath.toString());
          }

          // Each pass either skips one block key or cuts one split of about slice entries.
          while (startIndex < maxIndex) {
            // In the first region only, block keys before the scan's start row are skipped, always
            // keeping the last entry.
            if (i == 0
                && startIndex < (maxIndex - 1)
                && (Bytes.compareTo(
                    scanStartRow,
                    KeyValue.createKeyValueFromKey(blockKeys[startIndex])
                        .getRow()) > 0)) {
              startIndex += 1;
              continue;
            }

            // break the loop if startKey is after end key for the current
            // region
            if (regionList.get(i).getRegionInfo().getEndKey().length != 0
                && Bytes.compareTo(startKey, regionList.get(i)
                    .getRegionInfo().getEndKey()) > 0) {
              break;
            }

            // Block keys still behind the running start row hold rows of the pending split, for
            // example after the cutter rounded the last stop row forward, so they are passed over
            // while the region stays in that split.
            if ((startIndex < (indexReader.getRootBlockCount() - 1))
                && (Bytes
                    .compareTo(
                        KeyValue.createKeyValueFromKey(
                            blockKeys[startIndex]).getRow(),
                        startKey) < 0)) {
              curRegions.add(regionPath.toString());
              startIndex += 1;
              continue;
            }

            // A split is pending, so it is emitted before the next one is cut.
            if (curStartKey != null && curStopKey != null) {
              List<String> regionNameList = new ArrayList<String>(curRegions.size());
              regionNameList.addAll(curRegions);
              // Unless the Hyperbase reader flag is set, hosts of every region overlapping the
              // split's range are put in front of the stored hosts; the split keeps only the first
              // three.
              if (!conf.getBoolean(HiveConf.ConfVars.HYPERBASE_READER.toString(), false)) {
                for (HRegionLocation location : regionList) {                 
                  if (overlappingKeys(location.getRegionInfo().getStartKey(), 
                                      location.getRegionInfo().getEndKey(), 
                                      curStartKey, curStopKey)) {
                    curLocations.add(0, location.getHostname());
                  }
                }
              }
              rangeSplits
                  .add(new InceptorRangeSplit(regionNameList, curLocations,
                      curStartKey, curStopKey));
              // curRegions is cleared, and the current region is added again after the cut below,
              // since the new split starts in it.
              curRegions.clear();
            }
            curLocations = hosts;
            // A split spans slice entries; when the block key already lies past startKey, the rows
            // between them also belong to this split, so one entry fewer is taken. Example: slice
            // 4, startIndex 3 and key[3] after startKey give a stop row of key[6].
            int offset = slice;
            if (Bytes.compareTo(KeyValue.createKeyValueFromKey(
                blockKeys[startIndex]).getRow(), startKey) > 0) {
              offset -= 1;
            }
            // If the jump passes maxIndex, the split stops at the region's end key, which is empty
            // for the last region.
            byte[] stopIndexRow = (startIndex + offset) < maxIndex ? KeyValue
                .createKeyValueFromKey(blockKeys[startIndex + offset])
                .getRow() : regionList.get(i).getRegionInfo()
                .getEndKey();
            byte[] stopKey = null;
            // The cutter rounds a non-empty stop row to a key prefix; an empty stop row, the
            // table's end, stays as it is.
            if (cutter != null && stopIndexRow.length != 0) {
              stopKey = cutter.cut(stopIndexRow);
            } else {
              stopKey = stopIndexRow;
            }
            // Moves to the jump target, or to the last block key when past the end, then forward
            // past each block key below the stop row, since rounding can carry the stop row beyond
            // several entries.
            startIndex = (startIndex + offset) < maxIndex ? startIndex + offset : blockKeys.length - 1;
            while (startIndex < maxIndex - 1
                && Bytes.compareTo(
                    stopKey,
                    KeyValue.createKeyValueFromKey(
                        blockKeys[startIndex + 1]).getRow()) > 0) {
              startIndex += 1;
            }
            // At the last entry, a stop row at or past the region's end ends this region; with the
            // empty end key of the last region this always holds.
            if (startIndex == maxIndex - 1 && Bytes.compareTo(
                        stopKey, regionList.get(i).getRegionInfo().getEndKey()) >= 0) {
              startIndex += 1;
            }            
            curStartKey = startKey;
            curStopKey = stopKey;
            curRegions.add(regionPath.toString());
            
            // In the last region a stop row at or beyond the scan's stop row is clamped to it and
            // cutting ends.
            if (i == regionList.size() - 1 && scanStopRow.length != 0 && Bytes.compareTo(stopKey, scanStopRow) >= 0) {
              curStopKey = scanStopRow;
              break;
            }

            // The next split starts exactly where this one stops, so ranges neither overlap nor
            // leave gaps.
            startKey = stopKey;
          }

          // The split pending at the last region is left open-ended, or ends at the scan's stop
          // row.
          if (regionList.get(i).getRegionInfo().getEndKey().length == 0) {
            curStopKey = scanStopRow.length != 0 ? scanStopRow : HConstants.EMPTY_END_ROW;
          }

        } catch (Exception e) {
          // Any failure while cutting, including the reflective field access or a cutter error,
          // closes the HFile reader and is rethrown as an IOException.
          reader.close();
          throw new IOException("Get block index failed.", e);
        }
        reader.close();
      }
      // Emits the split still pending after the last region.
      if (curStartKey != null && curStopKey != null) {
        List<String> regionNameList = new ArrayList<String>(curRegions.size());
        regionNameList.addAll(curRegions);
        if (!conf.getBoolean(HiveConf.ConfVars.HYPERBASE_READER.toString(), false)) {
          for (HRegionLocation location : regionList) {                 
            if (overlappingKeys(location.getRegionInfo().getStartKey(), 
                                location.getRegionInfo().getEndKey(), 
                                curStartKey, curStopKey)) {
              curLocations.add(0, location.getHostname());
            }
          }
        }
        rangeSplits.add(new InceptorRangeSplit(regionNameList, curLocations,
            curStartKey, curStopKey));
      }
      // When nothing was cut, for example because no region had a store file, one split covers the
      // whole scan range with no preferred hosts.
      if (rangeSplits.size() == 0) {
        List<String> regionNameList = new ArrayList<String>(curRegions.size());
        regionNameList.addAll(curRegions);
        rangeSplits.add(new InceptorRangeSplit(regionNameList,
            new ArrayList<String>(), scanStartRow, scanStopRow));
      }

      hba.close();
      table.close();
      return rangeSplits;
    }
    hba.close();
    table.close();
    throw new IOException("Failed getting range splits.");
  }
  
  /**
   * Tests whether the half-open ranges [start1,end1) and [start2,end2) meet, an empty start or end
   * meaning unbounded. Example: region [b,d) and split [d,f) do not overlap, because compareTo(d,
   * d) is not below 0.
   */
  public static boolean overlappingKeys(byte[] start1, byte[] end1,
      byte[] start2, byte[] end2) {
     return (end2.length == 0 || start1.length == 0 || Bytes.compareTo(start1,
         end2) < 0)
         && (end1.length == 0 || start2.length == 0 || Bytes.compareTo(start2,
             end1) < 0);
   }

  /**
   * Encodes a Scan as Base64 of a length-prefixed protobuf message; convertStringToScan reads
   * exactly this layout back.
   */
  public static String convertScanToString(Scan scan) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    byte[] scanBytes = ProtobufUtil.toScan(scan).toByteArray();
    Bytes.writeByteArray(dos, scanBytes);
    return Base64.encodeBytes(out.toByteArray());
  }

  public static Scan convertStringToScan(String base64) throws IOException {
    // A null or empty string yields null, so callers can fall back to a new Scan.
    if (base64 != null && !base64.isEmpty()) {
      ByteArrayInputStream bis = new ByteArrayInputStream(
          Base64.decode(base64));
      DataInputStream dis = new DataInputStream(bis);
      byte[] scanBytes = Bytes.readByteArray(dis);
      Scan scan = ProtobufUtil.toScan(ClientProtos.Scan
          .parseFrom(scanBytes));
      return scan;
    }
    return null;
  }

  /**
   * Forces the key to exactly length bytes: shorter keys get zero bytes appended and longer ones
   * are truncated. Example: length 4 turns "ab" into "ab" plus two zero bytes and "abcdef" into
   * "abcd".
   */
  private static byte[] padOrCutStartRow(byte[] value, boolean inclusive,
      int length) {
    if (value.length == length) {
      return value;
    }
    if (value.length < length) {
      return Bytes.padTail(value, length - value.length);
    }
    return Bytes.head(value, length);
  }

  /**
   * Returns the next key of the same length by adding one to the last byte with carry. Example:
   * {0x01,0xFF} becomes {0x02,0x00}. When the carry reaches a first byte of 0xFF the input itself
   * is returned, and an empty key is also returned unchanged.
   */
  private static byte[] incrementBytes(byte[] value) {
    if (value.length == 0) {
      return value;
    }
    byte[] next = new byte[value.length];
    System.arraycopy(value, 0, next, 0, value.length);
    for (int i = next.length - 1; i >= 0; i--) {
      if ((next[i] & 0xFF) == 0xFF) {
        if ((next[i] & 0xFF) == 0xFF && i != 0) {
          next[i] = 0;
        } else {
          return value;
        }
      } else {
        ++next[i];
        break;
      }
    }
    return next;
  }

  /**
   * Adds up the HDFS block locations of every file in each family directory of the region, under
   * the snapshot directory when a snapshot name is given; getTopHosts on the result orders hosts
   * by how much of that data they hold. A missing family directory throws RetryGSException, which
   * callers answer with a retry.
   */
  static HDFSBlocksDistribution computeHDFSBlocksDistribution(
      Configuration conf, HTableDescriptor tableDescriptor,
      String regionEncodedName, String snapshotName) throws IOException {
    HDFSBlocksDistribution hdfsBlocksDistribution = new HDFSBlocksDistribution();
    Path tablePath = FSUtils.getTableDir(FSUtils.getRootDir(conf),
        tableDescriptor.getTableName());
    if (snapshotName != null && !snapshotName.isEmpty()) {
      tablePath = new Path(tablePath, ".snapshot/" + snapshotName);
    }
    FileSystem fs = tablePath.getFileSystem(conf);
    for (HColumnDescriptor family : tableDescriptor.getFamilies()) {
      Path storeHomeDir = HStore.getStoreHomedir(tablePath,
          regionEncodedName, family.getName());
      if (!fs.exists(storeHomeDir)) {
        throw new RetryGSException("Directory not found.");
      }
      FileStatus[] hfilesStatus = fs.listStatus(storeHomeDir);
      for (FileStatus hfileStatus : hfilesStatus) {
        HDFSBlocksDistribution storeFileBlocksDistribution = FSUtils
            .computeHDFSBlocksDistribution(fs, hfileStatus, 0,
                hfileStatus.getLen());
        hdfsBlocksDistribution.add(storeFileBlocksDistribution);
      }
    }
    return hdfsBlocksDistribution;
  }

  /**
   * Rounds a stop row to a fixed-length prefix and steps to the next key. Example: length 3 turns
   * "abcz" into "abc" and then "abd", so the split ends just before rows starting with "abd" and
   * keeps every row starting with "abc".
   */
  public static class ConstatntLengthCutter implements Cutter {

    private final int length;

    public ConstatntLengthCutter(int length) {
      this.length = length;
    }

    @Override
    public byte[] cut(byte[] rowkey) {
      return incrementBytes(padOrCutStartRow(rowkey, true, length));
    } 
  }
  
  /**
   * Rounds a row to the prefix ending at the index-th delimiter and steps to the next key, so rows
   * sharing that prefix stay in one split. Example: delimiter '|', index 2, row "a|b|c" gives
   * "a|b|" and then "a|b}".
   */
  public static class DelimiterCutter implements Cutter {
    
    private final byte delim;
    private final int index;
    
    /**
     * Only the low byte of the char is kept, so the delimiter must be a single-byte character.
     */
    public DelimiterCutter(char delim, int index) {
      this.delim = (byte) delim;
      this.index = index;
    }
    
    @Override
    public byte[] cut(byte[] rowkey) {
      int count = 0;
      int pos = 0;
      boolean found = false;
      for ( ; pos < rowkey.length; ++pos) {
        if (rowkey[pos] == delim) { 
          ++count;
          if (count == index) {
            found = true;
            break;
          }
        }
      }
      if (found) {
        return incrementBytes(Bytes.head(rowkey, pos + 1));
      }
      
      // Missing delimiters are appended before stepping. Example: row "a" with index 2 gives "a||"
      // and then "a|}".
      return incrementBytes(appendBytes(rowkey, delim, index - count));
    }
    
    private static byte[] appendBytes(byte[] old, byte b, int length) {
      byte[] padding = new byte[length];
      for (int i = 0; i < length; ++i) {
        padding[i] = b;
      }
      return Bytes.add(old, padding);
    }

  }

  /**
   * Cuts the row to the bytes of its first index key columns, each column's encoded length found
   * by its type's skip from the running offset; there is no step to the next key. keyColumns must
   * be in offset order, and columns of types outside the switch add no length.
   */
  public static class HyperbaseCutter implements Cutter {

    private final List<HBasePrimitiveColumn> keyColumns;
    private final int index;

    public HyperbaseCutter(List<HBasePrimitiveColumn> keyColumns, int index) {
      this.keyColumns = keyColumns;
      this.index = index;
    }

    @Override
    public byte[] cut(byte[] rowkey) throws DataMayCorruptException {
      int length = 0;
      for (int i = 0; i < index; ++i) {
        DataType type = null;
        switch(keyColumns.get(i).getType()) {
        case BOOLEAN:
          type = DataType.BOOLEAN;
          break;
        case STRING:
          type = DataType.KEY_STRING;
          break;
        case INT:
          type = DataType.INTEGER;
          break;
        case BIGINT:
          type = DataType.LONG;
          break;
        case DOUBLE:
          type = DataType.DOUBLE;
          break;
        case FLOAT:
          type = DataType.FLOAT;
          break;
        case TINYINT:
          type = DataType.BYTE;
          break;
        case SMALLINT:
          type = DataType.SHORT;
          break;
        default:
          break;
        }        
        if (type != null) {
          length += type.skip(rowkey, length, -1);
        }
      }
      return Bytes.head(rowkey, length);
    }
  }

  /**
   * Picks the cutter from the delimiter index setting: 0 or unset gives no cutter; a positive
   * index with key columns gives a HyperbaseCutter; otherwise a DelimiterCutter on the first
   * character of the delimiter setting, which must then be set.
   */
  public static Cutter buildCutter(JobConf jobConf, List<HBasePrimitiveColumn> keyColumns) {
    int index = jobConf.getInt(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM_INDEX.toString(), 0);
    if (index > 0) {
      if (keyColumns != null) {
        // The sort reorders the caller's list itself, and HyperbaseCutter depends on this offset
        // order.
        Collections.sort(keyColumns, new Comparator<HBasePrimitiveColumn>() {

          @Override
          public int compare(HBasePrimitiveColumn c1, HBasePrimitiveColumn c2) {
            return c1.getOffset() - c2.getOffset();
          }
          
        });
        return new HyperbaseCutter(keyColumns, index);
      }
      
      String delimiter = jobConf.get(HiveConf.ConfVars.HYPERBASE_ROWKEY_DELIM.toString());
      return new DelimiterCutter(delimiter.charAt(0), index);
    } 
    return null;
  }
}
