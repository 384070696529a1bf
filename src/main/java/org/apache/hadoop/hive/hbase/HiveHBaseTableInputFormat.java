/*
 * getSplits and getRecordReader each reread the table kind from the job. getSplits builds one scan
 * from the projected columns and the pushed predicate, keeps it in the scan field and serializes
 * it into the job, so reader tasks can rebuild it from the job alone. getRecordReader picks the
 * scan by split type, bounds it to the split, and wraps the resulting TableRecordReader in a
 * mapred reader whose createValue fetches rows. pushPredicate fills the conditions and
 * primitiveColumns fields that the predicate analyzer, the constant encoders and the CBO path use.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HyperbaseTableSplit;
import org.apache.hadoop.hbase.mapreduce.TableRecordReader;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.filter.predicate.SecondaryIndexPredicateAnalyzer;
import org.apache.hadoop.hive.hbase.hyperbase.predicate.CBOContext;
import org.apache.hadoop.hive.hbase.hyperbase.predicate.PredicateCBO;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBaseColumnsParser;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.inceptor.hbase.HiveHyperbaseInputFormat;
import org.apache.hadoop.inceptor.hbase.InceptorHBaseInputFormat;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads a Hive table mapped to HBase: one split a region in the scan's range (for a table of the
 * store's own type, the splits of HiveHyperbaseInputFormat), each read as
 * (row key, ResultWarpper). A predicate the engine pushes down bounds the scan's rows and adds
 * its filters. The scan is also handed on to the job as hbase.mapreduce.scan. When the job names
 * a PredicateCBO, a split is read through the fastest of its candidate scans.
 */
public class HiveHBaseTableInputFormat implements InputFormat<ImmutableBytesWritable, ResultWarpper> {
  public static final String HBASE_MAPREDUCE_SCAN = "hbase.mapreduce.scan";
  /** Names the ProfilableTableRecordReaderFilter class that judges the candidate scans' first rows. */
  public static final String CBO_RECORD_READER_FILTER = "hyperbase.predicate.cbo.filter";

  /** The table of the Hive partition, when a partition is a table of its own. */
  protected String hivePartTableName = null;
  /**
   * The reader getRecordReader last handed out.
   */
  protected RecordReader<ImmutableBytesWritable, ResultWarpper> currentRecordReader = null;
  /**
   * The scan of the last getSplits call, with its range, filters and attributes.
   */
  private Scan scan = null;
  /**
   * Set from hbase.table.hyperbase at the start of getSplits and getRecordReader; it decides how
   * constants are encoded.
   */
  private boolean isHyperbase = false;
  /** The table's flattened columns and the pushed predicate's search conditions. */
  private Map<String, HBasePrimitiveColumn> primitiveColumns = null;
  /**
   * Cleared and refilled by each pushPredicate call.
   */
  private final List<IndexSearchCondition> conditions = new ArrayList<IndexSearchCondition>();

  public void setScan(Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }

  public boolean isHyperbaseStorageHandler() {
    return isHyperbase;
  }

  protected static boolean isLocalMode(JobConf job) {
    // An unset framework name counts as local.
    return MRConfig.LOCAL_FRAMEWORK_NAME.equals(job.get(MRConfig.FRAMEWORK_NAME, MRConfig.LOCAL_FRAMEWORK_NAME));
  }

  /** Copies the job's hyperbase.* settings onto the scan as attributes. */
  public static void AddHyperbaseAttr(Scan scan, Configuration conf) {
    // Only keys starting with hyperbase. are copied, each value as its UTF-8 bytes; e.g.
    // hyperbase.x=1 becomes the attribute hyperbase.x holding the bytes of "1".
    for (Map.Entry<String, String> e : conf.getValByRegex("^hyperbase\\.").entrySet()) {
      scan.setAttribute(e.getKey(), Bytes.toBytes(e.getValue()));
    }
  }

  /** The store's own encoding for a column of a table of its type; null where it has none. */
  static DataType getDataType(HBasePrimitiveColumn.Type type, boolean isRowkey) {
    // HBaseSerDe uses this same table, so written rows and pushed constants encode alike. A string
    // takes KEY_STRING in the row key and VARCHAR elsewhere. Types not listed get null and fall
    // back to text or binary.
    switch (type) {
    case INT:
      return DataType.INTEGER;
    case BIGINT:
      return DataType.LONG;
    case DOUBLE:
      return DataType.DOUBLE;
    case FLOAT:
      return DataType.FLOAT;
    case TINYINT:
      return DataType.BYTE;
    case SMALLINT:
      return DataType.SHORT;
    case BOOLEAN:
      return DataType.BOOLEAN;
    case VARCHAR:
      return DataType.VARCHAR;
    case STRING:
      return isRowkey ? DataType.KEY_STRING : DataType.VARCHAR;
    default:
      return null;
    }
  }

  /** A constant's bytes as the column stores them. */
  public byte[] getConstantValFromObjectInspector(Object writable, PrimitiveObjectInspector poi,
      boolean isKeyBinary, boolean isRowkey, HBasePrimitiveColumn pc) throws IOException {
    // On a plain table, a binary key (isKeyBinary) or a binary column (pc.isBinary) takes the
    // writable's binary form. Everything else goes through the standard object with isBinary
    // false, so the result is the store's encoding or text.
    if (!isHyperbase && (isRowkey ? isKeyBinary : pc.isBinary())) {
      return HBaseUtils.binaryWritableToBytes(writable, poi);
    }
    return getConstantValFromStandardObject(poi.getPrimitiveJavaObject(writable), false, isRowkey, pc);
  }

  /** A constant, as a standard Java object, in bytes as the column stores it. */
  public byte[] getConstantValFromStandardObject(Object value, boolean isBinary, boolean isRowkey,
      HBasePrimitiveColumn pc) throws IOException {
    // Checked in this order: raw bytes as they are, the store's encoding on a table of its type, a
    // binary form found from the value's Java class, then text. For example, Integer 7 with
    // isBinary false gives the bytes of "7".
    if (value instanceof byte[]) {
      return (byte[]) value;
    }
    DataType type = isHyperbase ? getDataType(pc.getType(), isRowkey) : null;
    if (type != null) {
      return type.encode(value);
    }
    if (!isHyperbase && isBinary) {
      PrimitiveObjectInspector poi = PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
          PrimitiveObjectInspectorUtils.getTypeEntryFromPrimitiveJavaClass(value.getClass()).primitiveCategory);
      return HBaseUtils.binaryWritableToBytes(poi.getPrimitiveWritableObject(value), poi);
    }
    return Bytes.toBytes(value.toString());
  }

  public String dumpKeyBytesAsString(byte[] key, Collection<HBasePrimitiveColumn> columns) {
    // Printable bytes stay as they are and others become \xNN escapes, per Bytes.toStringBinary.
    return Bytes.toStringBinary(key);
  }

  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
    // isHyperbase is reset from the job before pushPredicate encodes any constant.
    isHyperbase = jobConf.getBoolean(HBaseSerDe.HBASE_TABLE_HYPERBASE, false);
    String hbaseTableName = jobConf.get(HBaseSerDe.HBASE_TABLE_NAME);
    HTable table = HBaseUtils.createHTable(jobConf, hbaseTableName);
    if (table == null) {
      throw new IOException("Cannot open HBase table " + hbaseTableName);
    }
    List<HBaseSerDe.ColumnMapping> columnsMapping = getColumnsMapping(jobConf);
    Scan scan = new Scan();
    // An empty list of read column IDs means every column is read. The key column is never added,
    // since the row key comes back with every row. With :key,f:q1,f:q2 and IDs [2], the scan names
    // only f:q2.
    List<Integer> readColIDs = ColumnProjectionUtils.getReadColumnIDs(jobConf);
    for (int i = 0; i < columnsMapping.size(); i++) {
      HBaseSerDe.ColumnMapping colMap = columnsMapping.get(i);
      if (colMap.hbaseRowKey || !(readColIDs.isEmpty() || readColIDs.contains(i))) {
        continue;
      }
      addColumn(scan, colMap);
    }
    // Only the key is read: one column still names the family the store's own splits are sized by.
    for (int i = 0; isHyperbase && !scan.hasFamilies() && i < columnsMapping.size(); i++) {
      if (!columnsMapping.get(i).hbaseRowKey) {
        addColumn(scan, columnsMapping.get(i));
      }
    }
    // Predicate and attributes go onto the scan before it is serialized, so the job's copy carries
    // the range, filters and attributes too.
    pushPredicate(jobConf, scan, columnsMapping);
    AddHyperbaseAttr(scan, jobConf);
    jobConf.set(HBASE_MAPREDUCE_SCAN, InceptorHBaseInputFormat.convertScanToString(scan));
    setScan(scan);

    if (isHyperbase) {
      // Tables of the store's own type get their splits there; the region loop below is for plain
      // tables.
      return HiveHyperbaseInputFormat.getSplits(jobConf, table);
    }
    Path[] inputPaths = FileInputFormat.getInputPaths(jobConf);
    // The first input path, or else the table's folder under the HBase root, only labels the
    // splits as file splits.
    Path tablePath = inputPaths.length > 0 ? inputPaths[0]
        : FSUtils.getTableDir(FSUtils.getRootDir(table.getConfiguration()), table.getName());
    List<InputSplit> splits = new ArrayList<InputSplit>();
    // Only regions overlapping the scan's range; empty bounds mean open ends.
    for (HRegionLocation location : table.getRegionsInRange(scan.getStartRow(), scan.getStopRow())) {
      byte[] startKey = location.getRegionInfo().getStartKey();
      byte[] endKey = location.getRegionInfo().getEndKey();
      // Each split's scan covers only the region's part of the scan's range.
      Scan splitScan = ProtobufUtil.toScan(ProtobufUtil.toScan(scan));
      // The protobuf round trip gives each split its own copy of the scan, so bounding it leaves
      // the shared scan alone. Example: a scan [b, m) over regions ['', d) and [d, ''). The first
      // split keeps start b and stops at d; the second starts at d and keeps stop m.
      if (Bytes.compareTo(startKey, scan.getStartRow()) > 0) {
        splitScan.setStartRow(startKey);
      }
      // An empty end key marks the last region, and an empty stop row marks an open scan. The
      // region's end replaces the stop only when it cuts the range shorter.
      if (endKey.length != 0 && (scan.getStopRow().length == 0 || Bytes.compareTo(endKey, scan.getStopRow()) < 0)) {
        splitScan.setStopRow(endKey);
      }
      // The region's host goes into the split as its location.
      splits.add(new HBaseSplit(new TableSplit(table.getName(), splitScan, startKey, endKey, location.getHostname()),
          tablePath));
    }
    return splits.toArray(new InputSplit[splits.size()]);
  }

  private static void addColumn(Scan scan, HBaseSerDe.ColumnMapping colMap) {
    // A whole-family column reads the whole family; any other column reads its single cell.
    if (colMap.qualifierName == null) {
      scan.addFamily(colMap.familyNameBytes);
    } else {
      scan.addColumn(colMap.familyNameBytes, colMap.qualifierNameBytes);
    }
  }

  private static List<HBaseSerDe.ColumnMapping> getColumnsMapping(JobConf jobConf) throws IOException {
    try {
      // Mapping errors surface as IOException, the only checked exception the mapred calls allow.
      return HBaseSerDe.parseColumnsMapping(jobConf.get(HBaseSerDe.HBASE_COLUMNS_MAPPING));
    } catch (SerDeException e) {
      throw new IOException(e);
    }
  }

  /** The table's columns flattened, their names and types from the job's table properties. */
  private Map<String, HBasePrimitiveColumn> flattenColumns(JobConf jobConf,
      List<HBaseSerDe.ColumnMapping> columnsMapping) throws IOException {
    // Copies every job entry into properties so that initSerdeParams finds the columns and types
    // set on the job.
    Properties tableProperties = new Properties();
    for (Map.Entry<String, String> e : jobConf) {
      tableProperties.setProperty(e.getKey(), e.getValue());
    }
    int keyIndex = 0;
    // Stops at the :key entry, which parseColumnsMapping has made sure exists exactly once.
    while (!columnsMapping.get(keyIndex).hbaseRowKey) {
      keyIndex++;
    }
    try {
      return new HBaseColumnsParser(columnsMapping,
          jobConf.get(HBaseSerDe.HBASE_TABLE_DEFAULT_STORAGE_TYPE, "string"), isHyperbase,
          jobConf.get(HBaseSerDe.HBASE_ROWKEY_WIDTH), jobConf.get(HBaseSerDe.HBASE_COLUMNS_WIDTH))
          .flatPrimitiveColumns(LazySimpleSerDe.initSerdeParams(jobConf, tableProperties,
              HBaseSerDe.class.getName()), keyIndex);
    } catch (SerDeException e) {
      throw new IOException(e);
    }
  }

  /**
   * Turns the predicate the engine pushed, if any, into search conditions and the scan's start
   * row, stop row and filters.
   */
  private void pushPredicate(JobConf jobConf, Scan scan, List<HBaseSerDe.ColumnMapping> columnsMapping)
      throws IOException {
    // Conditions from an earlier call are dropped first. With no pushed expression the scan stays
    // unbounded and primitiveColumns keeps its earlier value.
    conditions.clear();
    String filterExpr = jobConf.get(TableScanDesc.FILTER_EXPR_CONF_STR);
    if (filterExpr == null) {
      return;
    }
    primitiveColumns = flattenColumns(jobConf, columnsMapping);
    boolean isKeyBinary = false;
    for (HBasePrimitiveColumn pc : primitiveColumns.values()) {
      // The key counts as binary when any flattened row key column is binary.
      isKeyBinary |= pc.isRowkey() && pc.isBinary();
    }
    SecondaryIndexPredicateAnalyzer analyzer = new SecondaryIndexPredicateAnalyzer(primitiveColumns, this,
        jobConf, isKeyBinary);
    analyzer.analyzePredicate(Utilities.deserializeExpression(filterExpr), conditions);
    SecondaryIndexPredicateAnalyzer.AnalyzedScanAttributes attributes = analyzer.analyze(conditions);
    // The analyzer's range replaces the scan's start and stop rows. Filters are set only when
    // there is at least one, otherwise the scan stays unfiltered.
    scan.setStartRow(attributes.getStartStopRow().getFirst());
    scan.setStopRow(attributes.getStartStopRow().getSecond());
    if (!attributes.getFilterList().getFilters().isEmpty()) {
      scan.setFilter(attributes.getFilterList());
    }
  }

  /**
   * Reads the split through the candidate scans of the job's PredicateCBO, keeping the fastest;
   * the job's ProfilableTableRecordReaderFilter, if any, judges each candidate's first rows.
   */
  private TableRecordReader createProfilableReader(JobConf jobConf, TableSplit tableSplit, Scan splitScan,
      HTable table) throws IOException {
    List<HBaseSerDe.ColumnMapping> columnsMapping = getColumnsMapping(jobConf);
    // Flattened here as well, since pushPredicate returns before flattening when the job has no
    // expression. The throwaway scan below serves only to fill conditions.
    primitiveColumns = flattenColumns(jobConf, columnsMapping);
    pushPredicate(jobConf, new Scan(), columnsMapping);
    PredicateCBO cbo = ReflectionUtils.newInstance(
        jobConf.getClass(PredicateCBO.PredicateCBOChooseAlgKey, null, PredicateCBO.class), jobConf);
    CBOContext context = cbo.newCBOContext(jobConf, conditions, primitiveColumns,
        tableSplit.getTable().getNameAsString(), null, null);
    // The reader reads the CBO's scan, built from the split's scan and the context.
    ProfilableTableRecordReader reader = new ProfilableTableRecordReader(cbo.getCBOScan(jobConf, splitScan, context),
        context, tableSplit, null, table);
    Class<? extends ProfilableTableRecordReaderFilter> filterClass =
        jobConf.getClass(CBO_RECORD_READER_FILTER, null, ProfilableTableRecordReaderFilter.class);
    // Without a filter class the reader runs with none.
    if (filterClass != null) {
      reader.setRecordReaderFilter(ReflectionUtils.newInstance(filterClass, jobConf));
    }
    return reader;
  }

  @Override
  public RecordReader<ImmutableBytesWritable, ResultWarpper> getRecordReader(InputSplit split, JobConf jobConf,
      Reporter reporter) throws IOException {
    // Handles three kinds of split. A HyperbaseTableSplit reads the job's scan, or an empty one,
    // bounded to its rows. An HBaseSplit reads the scan it carries. A bare TableSplit reads the
    // job's scan when there is one, else its own.
    isHyperbase = jobConf.getBoolean(HBaseSerDe.HBASE_TABLE_HYPERBASE, false);
    Scan jobScan = InceptorHBaseInputFormat.convertStringToScan(jobConf.get(HBASE_MAPREDUCE_SCAN));
    if (split instanceof HyperbaseTableSplit) {
      HyperbaseTableSplit hyperbaseSplit = (HyperbaseTableSplit) split;
      Scan regionScan = jobScan == null ? new Scan() : jobScan;
      regionScan.setStartRow(hyperbaseSplit.getStartRow());
      regionScan.setStopRow(hyperbaseSplit.getEndRow());
      currentRecordReader = new HiveHyperbaseInputFormat.HyperbaseRecordReader(jobConf, hyperbaseSplit, regionScan);
      return currentRecordReader;
    }
    // An HBaseSplit carries the scan of getSplits; a TableSplit of the store's own splits reads
    // the scan handed on to the job.
    TableSplit tableSplit = split instanceof HBaseSplit ? ((HBaseSplit) split).getSplit() : (TableSplit) split;
    Scan splitScan = split instanceof HBaseSplit || jobScan == null ? tableSplit.getScan() : jobScan;
    // Attributes are laid on from this job's settings before reading.
    AddHyperbaseAttr(splitScan, jobConf);
    HTable table = HBaseUtils.createHTable(jobConf, tableSplit.getTable().getNameAsString());
    TableRecordReader reader;
    // Any value under the CBO key sends the split through the profiling reader.
    if (jobConf.get(PredicateCBO.PredicateCBOChooseAlgKey) != null) {
      reader = createProfilableReader(jobConf, tableSplit, splitScan, table);
    } else {
      reader = new TableRecordReader();
      reader.setHTable(table);
      reader.setScan(splitScan);
      try {
        reader.initialize(tableSplit, null);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }
    currentRecordReader = toMapredReader(reader);
    return currentRecordReader;
  }

  /**
   * As the plug-in's other readers, createValue fetches the next row (null at the end) and next
   * takes it.
   */
  private static RecordReader<ImmutableBytesWritable, ResultWarpper> toMapredReader(final TableRecordReader reader) {
    // Trace of the engine's loop: createValue wraps row 1 and keeps it in current; next sets the
    // key from it, clears current and returns true; the next createValue fetches row 2. Once
    // nextKeyValue returns false, current stays null, createValue returns null and next returns
    // false. Calling createValue twice without next returns the same row.
    return new RecordReader<ImmutableBytesWritable, ResultWarpper>() {
      private ResultWarpper current = null;
      private IOException error = null;

      public ImmutableBytesWritable createKey() {
        return new ImmutableBytesWritable();
      }

      public ResultWarpper createValue() {
        try {
          if (current == null && reader.nextKeyValue()) {
            current = new ResultWarpper(reader.getCurrentValue());
          }
        } catch (IOException e) {
          // createValue cannot throw: next hands the error on.
          error = e;
        } catch (InterruptedException e) {
          error = new IOException(e);
        }
        return current;
      }

      public boolean next(ImmutableBytesWritable key, ResultWarpper value) throws IOException {
        // A failure stored by createValue is thrown here, on the first next call after it.
        if (error != null) {
          throw error;
        }
        if (value == null) {
          return false;
        }
        // Clearing current makes the next createValue fetch a fresh row.
        current = null;
        // The key is set to the value's row bytes.
        key.set(value.getResult().getRow());
        return true;
      }

      public long getPos() {
        return 0;
      }

      public float getProgress() {
        return reader.getProgress();
      }

      public void close() {
        reader.close();
      }
    };
  }
}
