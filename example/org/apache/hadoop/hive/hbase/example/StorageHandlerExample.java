/*
 * Runs each handler through the calls the engine would make, in order. createTable passes a
 * metastore Table through the meta hook and returns the table's properties. job lays those
 * properties, then the handler's job properties, over the shared conf. write turns key strings
 * into rows through the serde and the output format's record writer, and read puts an optional
 * predicate into the job and collects every row of every split. The static conf is assigned once
 * in main, after hbase.tmp.dir is set, and every helper reads it, so main must assign it before
 * calling any of them.
 */
package org.apache.hadoop.hive.hbase.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.BulkLoadMoveTask;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.hbase.transaction.HBaseTransactionStorageHandler;
import org.apache.hadoop.hive.hbase.transaction.TransactionManager;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.lockmgr.TxnContext;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.LoadTableDesc;
import org.apache.hadoop.hive.ql.plan.MoveWork;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.RecordWriter;

/**
 * Plays the engine's part over a store under the folder given as the first argument (default
 * target/example): creates tables through the storage handlers' meta hooks, writes and reads rows
 * through their formats and serde, runs a transaction and a bulk load, and prints what each
 * returned. The folder is the store of a default configuration (hbase.tmp.dir) while it runs.
 */
public class StorageHandlerExample {
  /**
   * Row key, then two cells of family f. createTable's column list key,q1,q2 pairs with it by
   * position, and HBaseSerDe.initialize rejects the table unless both have three entries.
   */
  private static final String MAPPING = ":key,f:q1,f:q2";
  private static HiveConf conf;

  /** The metastore table and its properties, as the engine keeps them. */
  private static Properties createTable(HiveStorageHandler handler, String db, String name) throws Exception {
    // Table parameters stay empty, so preCreateTable finds no hbase.table.name there or in the
    // serde parameters and names the store table db.name, e.g. test.fastinsert. With no EXTERNAL
    // parameter the table counts as managed, so the hook creates the store table and throws if one
    // of that name already exists.
    Table tbl = new Table();
    tbl.setDbName(db);
    tbl.setTableName(name);
    tbl.setParameters(new HashMap<String, String>());
    tbl.setSd(new StorageDescriptor());
    tbl.getSd().setSerdeInfo(new SerDeInfo());
    // preCreateTable reads the mapping from the serde parameters to choose the families to create,
    // here just f.
    tbl.getSd().getSerdeInfo().setParameters(Collections.singletonMap(HBaseSerDe.HBASE_COLUMNS_MAPPING, MAPPING));
    handler.getMetaHook().preCreateTable(tbl);
    handler.getMetaHook().commitCreateTable(tbl);
    // name feeds HBaseStorageHandler's default hbase.table.name, giving the same db.name string
    // the hook used. columns and columns.types are what the serde's initSerdeParams reads.
    Properties props = new Properties();
    props.setProperty("name", db + "." + name);
    props.setProperty("columns", "key,q1,q2");
    props.setProperty("columns.types", "string,string,string");
    props.setProperty(HBaseSerDe.HBASE_COLUMNS_MAPPING, MAPPING);
    System.out.println("created table " + db + "." + name + " through " + handler.getClass().getSimpleName());
    return props;
  }

  private static JobConf job(HiveStorageHandler handler, Properties props, boolean input) {
    // Table properties go in first and the handler's job properties after, so on a shared key the
    // handler's value wins. input picks which configure call fills them.
    JobConf job = new JobConf(conf);
    Map<String, String> jobProperties = new HashMap<String, String>();
    if (input) {
      handler.configureInputJobProperties(new TableDesc(props), jobProperties);
    } else {
      handler.configureOutputJobProperties(new TableDesc(props), jobProperties);
    }
    for (String name : props.stringPropertyNames()) {
      job.set(name, props.getProperty(name));
    }
    for (Map.Entry<String, String> e : jobProperties.entrySet()) {
      job.set(e.getKey(), e.getValue());
    }
    return job;
  }

  private static HBaseSerDe serde(HiveStorageHandler handler, Properties props) throws Exception {
    // A fresh serde per call, initialized on the shared conf with the table properties. The
    // mapping and column lists are checked here, before any row is touched.
    HBaseSerDe serde = (HBaseSerDe) handler.getSerDeClass().newInstance();
    serde.initialize(conf, props);
    return serde;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void write(HiveStorageHandler handler, Properties props, String... keys) throws Exception {
    HBaseSerDe serde = serde(handler, props);
    OutputFormat format = handler.getOutputFormatClass().newInstance();
    // The writer gets no file system or progress object, only the job built with the handler's
    // output properties and a part name.
    RecordWriter writer = format.getRecordWriter(null, job(handler, props, false), "part-0", null);
    for (String key : keys) {
      // Each key k becomes the row (k, "ab" + k, k + "2"), e.g. "b" gives ("b", "abb", "b2"). It
      // is serialized with the serde's own standard struct inspector, which reads a List as the
      // struct.
      writer.write(null, serde.serialize(Arrays.asList(key, "ab" + key, key + "2"), serde.getObjectInspector()));
    }
    writer.close(null);
    System.out.println("wrote " + Arrays.asList(keys) + " through " + format.getClass().getSimpleName());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static List<Object> read(HiveStorageHandler handler, Properties props, ExprNodeDesc predicate)
      throws Exception {
    JobConf job = job(handler, props, true);
    // The serialized expression goes under the key getSplits reads to bound the scan and add
    // filters. With a null predicate the whole table is scanned.
    if (predicate != null) {
      job.set(TableScanDesc.FILTER_EXPR_CONF_STR, Utilities.serializeExpression(predicate));
    }
    HBaseSerDe serde = serde(handler, props);
    InputFormat format = handler.getInputFormatClass().newInstance();
    List<Object> rows = new ArrayList<Object>();
    // For HiveHBaseTableInputFormat on a plain table, the hint of 1 does not set the split count:
    // it makes one split per region in range.
    for (InputSplit split : format.getSplits(job, 1)) {
      RecordReader reader = format.getRecordReader(split, job, null);
      WritableComparable key = (WritableComparable) reader.createKey();
      // createValue, not next, fetches each row. The reader hands back the next row, or null at
      // the end, and next returns false on null, so a fresh value is asked for before every next.
      // With rows a, b and c the loop body runs three times and stops at the fourth createValue.
      for (Writable value = (Writable) reader.createValue(); reader.next(key, value);
          value = (Writable) reader.createValue()) {
        rows.add(serde.deserialize(value));
      }
      reader.close();
    }
    return rows;
  }

  public static void main(String[] args) throws Exception {
    // The first argument, else target/example, relative to the working folder.
    File store = new File(args.length > 0 ? args[0] : "target/example");
    // Emptied first so that a rerun starts with no tables. Otherwise preCreateTable would find the
    // managed tables already there and throw.
    FileUtil.fullyDelete(store);
    // Set before conf exists and before any handler or store call, so all of them see the folder.
    System.setProperty("hbase.tmp.dir", store.getAbsolutePath());
    conf = new HiveConf();
    System.out.println("store: " + new File(store, "hbase"));

    HBaseStorageHandler handler = new HBaseStorageHandler();
    // setConf must come before the meta hook runs: it builds the configuration the hook's
    // HBaseAdmin connects with.
    handler.setConf(conf);
    Properties table = createTable(handler, "test", "fastinsert");
    write(handler, table, "a", "b", "c");
    // q1 like 'abb%' as the engine would push it. Of the rows written, ("a","aba","a2"),
    // ("b","abb","b2") and ("c","abc","c2"), only b's q1 starts with abb.
    ExprNodeDesc like = new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo,
        new GenericUDFBridge("like", false, UDF.class), Arrays.<ExprNodeDesc>asList(
            new ExprNodeColumnDesc(TypeInfoFactory.stringTypeInfo, "q1", "fastinsert", false),
            new ExprNodeConstantDesc("abb%")));
    System.out.println("read where q1 like 'abb%': " + read(handler, table, like));

    HBaseTransactionStorageHandler txnHandler = new HBaseTransactionStorageHandler();
    txnHandler.setConf(conf);
    Properties txnTable = createTable(txnHandler, "test", "txn");
    // The session id given to the table is the same string, example, that names the TxnContext
    // below.
    txnTable.setProperty(HiveConf.ConfVars.HYPERBASE_TRANSACTION_SESSIONID.varname, "example");
    TransactionManager manager = new TransactionManager();
    TxnContext context = new TxnContext("example", false, false, false, false);
    // The transaction begins before the writes, so x and y are written while it is open. The reads
    // below compare the transactional handler's view, the plain handler's view and the view after
    // commit.
    System.out.println("begin transaction: " + manager.beginTransaction(context).getResponseCode());
    write(txnHandler, txnTable, "x", "y");
    System.out.println("read in the transaction: " + read(txnHandler, txnTable, null));
    System.out.println("read outside it: " + read(handler, txnTable, null));
    System.out.println("commit: " + manager.commitTransaction(context).getResponseCode());
    System.out.println("read after commit: " + read(handler, txnTable, null));

    Properties bulkTable = createTable(handler, "test", "bulk");
    Path output = new Path(new File(store, "bulk").toURI().toString());
    // The file sits under out/_tmp.-ext-10000/attempt_0 in a folder named for the family f of
    // MAPPING, with a block size of 64 * 1024 = 65536 bytes.
    HFile.Writer file = new HFile.Writer(output.getFileSystem(conf), new Path(output,
        "out/_tmp.-ext-10000/attempt_0/f/part-0"), 64 * 1024);
    // Keys must go in ascending order, as an HFile requires; k1 sorts before k2.
    for (String key : new String[] { "k1", "k2" }) {
      file.append(new KeyValue(Bytes.toBytes(key), Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("bulk")));
    }
    file.close();
    Properties moveProps = new Properties();
    // The move work names the store table test.bulk, the name createTable gave it, and the folder
    // out relative to the load path, which is the folder the file was written under.
    moveProps.setProperty(HBaseSerDe.HBASE_TABLE_NAME, "test.bulk");
    moveProps.setProperty(HiveConf.ConfVars.HYPERBASE_BULKLOAD_TMP_OUPTPUT_PATH.varname, "out");
    BulkLoadMoveTask task = new BulkLoadMoveTask();
    // initialize and setWork come before execute. The printed value is whatever execute returns.
    task.initialize(conf, new DriverContext());
    task.setWork(new MoveWork(new LoadTableDesc(output, new TableDesc(moveProps))));
    System.out.println("bulk load move task: " + task.execute(new DriverContext()));
    System.out.println("read after bulk load: " + read(handler, bulkTable, null));
  }
}
