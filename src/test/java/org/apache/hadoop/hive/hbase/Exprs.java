/*
 * Builds what the engine hands the HBase plug-in in tests, for a table aliased t whose row key is
 * a struct of two strings. It builds filter expression trees and the flattened primitive columns
 * of a fixed mapping. It also creates metastore tables through the handler's meta hook, builds
 * read and write jobs, and pushes rows through the handler's serde, output format and input
 * format. MAPPING, COLUMNS and TYPES form the one schema that flatten, row and scanJob share; the
 * other helpers take properties built by properties. A round trip is handler, createTable,
 * properties, write, job with input true, then read.
 */
package org.apache.hadoop.hive.hbase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.ResultWarpper;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBaseColumnsParser;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeFieldDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.RecordWriter;

/**
 * Builds what the engine hands to the plug-in in the tests: expressions, flattened columns, jobs,
 * writes and reads.
 */
public class Exprs {
  /**
   * Position by position it maps key to the row key and c and d to qualifiers c and d of family f,
   * in the order of COLUMNS.
   */
  public static final String MAPPING = ":key,f:c,f:d";
  public static final String COLUMNS = "key,c,d";
  public static final String KEY_TYPE = "struct<a:string,b:string>";
  /**
   * Matches COLUMNS one to one: key is the struct, and c and d are strings.
   */
  public static final String TYPES = KEY_TYPE + ",string,string";

  public static ExprNodeDesc col(String name) {
    // A string column of alias t, flagged as neither a partition nor a virtual column.
    return new ExprNodeColumnDesc(TypeInfoFactory.stringTypeInfo, name, "t", false);
  }

  /** A field of the struct row key, as key.a. */
  public static ExprNodeDesc key(String field) {
    // The field's type comes from the parsed struct, so key("a") is a string field whose parent is
    // the key column.
    StructTypeInfo keyType = (StructTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(KEY_TYPE);
    return new ExprNodeFieldDesc(keyType.getStructFieldTypeInfo(field),
        new ExprNodeColumnDesc(keyType, "key", "t", false), field, false);
  }

  /**
   * Children that are not already expressions become constants: func(udf, col("c"), "x") has
   * column c and constant "x" as children; the result is always typed boolean, as a predicate.
   */
  public static ExprNodeDesc func(GenericUDF udf, Object... children) {
    List<ExprNodeDesc> list = new ArrayList<ExprNodeDesc>();
    for (Object child : children) {
      list.add(child instanceof ExprNodeDesc ? (ExprNodeDesc) child : new ExprNodeConstantDesc(child));
    }
    return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, udf, list);
  }

  public static ExprNodeDesc and(ExprNodeDesc... children) {
    // Folds to the left, so and(p, q, r) is and(and(p, q), r); a single child comes back
    // unchanged, and an empty array throws ArrayIndexOutOfBoundsException.
    ExprNodeDesc result = children[0];
    for (int i = 1; i < children.length; i++) {
      result = func(new GenericUDFOPAnd(), result, children[i]);
    }
    return result;
  }

  public static ExprNodeDesc like(ExprNodeDesc column, String pattern) {
    // The pattern goes through func and so becomes a constant child beside the column.
    return func(new GenericUDFBridge("like", false, UDF.class), column, pattern);
  }

  /** The columns of MAPPING, COLUMNS and TYPES flattened, the key parts of the given widths. */
  public static Map<String, HBasePrimitiveColumn> flatten(String rowkeyWidth) throws Exception {
    Properties props = new Properties();
    props.setProperty("columns", COLUMNS);
    props.setProperty("columns.types", TYPES);
    // The mapping is parsed, then flattened against serde parameters built from COLUMNS and TYPES
    // under the name t, with rowkeyWidth passed through as given.
    return new HBaseColumnsParser(HBaseSerDe.parseColumnsMapping(MAPPING), "string", false, rowkeyWidth)
        .flatPrimitiveColumns(LazySimpleSerDe.initSerdeParams(new Configuration(), props, "t"), 0);
  }

  /** A row of family f's columns c and d. */
  public static Result row(String key, String c, String d) {
    byte[] f = Bytes.toBytes("f");
    // Both cells share one row key and carry c before d, in the order of MAPPING.
    return Result.create(Arrays.<Cell>asList(new KeyValue(Bytes.toBytes(key), f, Bytes.toBytes("c"), Bytes.toBytes(c)),
        new KeyValue(Bytes.toBytes(key), f, Bytes.toBytes("d"), Bytes.toBytes(d))));
  }

  /** A read job on the store in the folder: table name, mapping, columns and types of this class. */
  public static JobConf scanJob(File store, String tableName) {
    JobConf job = new JobConf(new HiveConf());
    // Pointing the root dir at the folder makes the job read the test's local store.
    job.set("hbase.rootdir", store.toURI().toString());
    job.set(HBaseSerDe.HBASE_TABLE_NAME, tableName);
    job.set(HBaseSerDe.HBASE_COLUMNS_MAPPING, MAPPING);
    job.set("columns", COLUMNS);
    job.set("columns.types", TYPES);
    return job;
  }

  /** Overwrites every file of family f in the table's folder, so that reading the table fails. */
  public static void breakStoreFiles(File table) throws IOException {
    // A null extension list with recursion lists every file under the table folder; only files
    // directly in a folder named f, the family's folder, are overwritten.
    for (File file : FileUtils.listFiles(table, null, true)) {
      if (file.getParentFile().getName().equals("f")) {
        FileUtils.writeStringToFile(file, "not a store file");
      }
    }
  }

  /** A storage handler over the store in the folder, which conf then names too. */
  public static HBaseStorageHandler handler(Configuration conf, File store) {
    // This changes the caller's conf, so jobs later built from it use the same store.
    conf.set("hbase.rootdir", store.toURI().toString());
    HBaseStorageHandler handler = new HBaseStorageHandler();
    handler.setConf(conf);
    return handler;
  }

  /** A metastore table of the handler: its meta hook creates the store table. */
  public static Table createTable(HiveStorageHandler handler, String name, String mapping, boolean external)
      throws Exception {
    Table tbl = new Table();
    tbl.setDbName("default");
    tbl.setTableName(name);
    // The flag is stored as "TRUE" or "FALSE".
    tbl.setParameters(Collections.singletonMap("EXTERNAL", String.valueOf(external).toUpperCase()));
    tbl.setSd(new StorageDescriptor());
    tbl.getSd().setSerdeInfo(new SerDeInfo());
    tbl.getSd().getSerdeInfo().setParameters(Collections.singletonMap(HBaseSerDe.HBASE_COLUMNS_MAPPING, mapping));
    // The meta hook runs before the table would be saved, and the store table is created there;
    // the returned Table is what the engine would keep.
    handler.getMetaHook().preCreateTable(tbl);
    return tbl;
  }

  /** The table's properties as the engine keeps them, and given as name, value pairs. */
  public static Properties properties(String name, String mapping, String columns, String types, String... more) {
    Properties props = new Properties();
    props.setProperty("name", name);
    props.setProperty(HBaseSerDe.HBASE_COLUMNS_MAPPING, mapping);
    props.setProperty("columns", columns);
    props.setProperty("columns.types", types);
    // Extra arguments are read as name and value pairs, as in "k1", "v1", "k2", "v2"; an odd count
    // throws on the last name.
    for (int i = 0; i < more.length; i += 2) {
      props.setProperty(more[i], more[i + 1]);
    }
    return props;
  }

  /** The job of a read or a write of the table, its properties passed through the handler. */
  public static JobConf job(Configuration conf, HiveStorageHandler handler, Properties table, boolean input) {
    JobConf job = new JobConf(conf);
    Map<String, String> jobProperties = new HashMap<String, String>();
    if (input) {
      handler.configureInputJobProperties(new TableDesc(table), jobProperties);
    } else {
      handler.configureOutputJobProperties(new TableDesc(table), jobProperties);
    }
    // Table properties are set first, so a job property of the same name from the handler replaces
    // them.
    for (String name : table.stringPropertyNames()) {
      job.set(name, table.getProperty(name));
    }
    for (Map.Entry<String, String> e : jobProperties.entrySet()) {
      job.set(e.getKey(), e.getValue());
    }
    return job;
  }

  public static HBaseSerDe serde(Configuration conf, Properties table) throws Exception {
    HBaseSerDe serde = new HBaseSerDe();
    serde.initialize(conf, table);
    return serde;
  }

  /** Writes the rows through the handler's serde and output format. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void write(Configuration conf, HiveStorageHandler handler, Properties table, List<?>... rows)
      throws Exception {
    HBaseSerDe serde = serde(conf, table);
    // The file system and progress are passed as null, and "part-0" is the output name.
    RecordWriter writer = handler.getOutputFormatClass().newInstance()
        .getRecordWriter(null, job(conf, handler, table, false), "part-0", null);
    for (List<?> row : rows) {
      // The key is null; the serialized value carries the row.
      writer.write(null, serde.serialize(row, serde.getObjectInspector()));
    }
    // All rows are written before the writer is closed.
    writer.close(null);
  }

  /** Each row the job reads through the handler's input format, as the serde's inspector shows it. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static List<String> read(HiveStorageHandler handler, JobConf job, Properties table) throws Exception {
    HBaseSerDe serde = serde(job, table);
    InputFormat format = handler.getInputFormatClass().newInstance();
    List<String> rows = new ArrayList<String>();
    // The split count is only a hint; every split returned is read in turn.
    for (InputSplit split : format.getSplits(job, 1)) {
      RecordReader reader = format.getRecordReader(split, job, null);
      Object key = reader.createKey();
      for (Object value = reader.createValue(); reader.next(key, value); value = reader.createValue()) {
        // Each row is turned into JSON text at once, using the serde's inspector.
        rows.add(SerDeUtils.getJSONString(serde.deserialize((Writable) value), serde.getObjectInspector()));
      }
      reader.close();
    }
    return rows;
  }

  /** Each row of every split, read as the engine reads them: its key, then = and its values. */
  public static List<String> readAll(HiveHBaseTableInputFormat format, InputSplit[] splits, JobConf job)
      throws Exception {
    List<String> keys = new ArrayList<String>();
    for (InputSplit split : splits) {
      RecordReader<ImmutableBytesWritable, ResultWarpper> reader = format.getRecordReader(split, job, null);
      ImmutableBytesWritable key = reader.createKey();
      // A fresh value object is created for each row instead of refilling the previous one.
      for (ResultWarpper value = reader.createValue(); reader.next(key, value); value = reader.createValue()) {
        List<String> values = new ArrayList<String>();
        for (Cell cell : value.getResult().rawCells()) {
          values.add(Bytes.toString(CellUtil.cloneValue(cell)));
        }
        // A row made by row("k", "1", "2") reads as "k=1,2", the values in the order the Result
        // holds its cells.
        keys.add(Bytes.toString(key.copyBytes()) + "=" + StringUtils.join(values, ","));
      }
      reader.close();
    }
    return keys;
  }
}
