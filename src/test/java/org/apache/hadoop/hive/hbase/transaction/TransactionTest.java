/*
 * Runs the transactional storage handler against one HBase table, txn, created once with rows
 * r1=a, r2=b and r3=c. Writes go through HBaseTransactionOutputFormat under a session id, and
 * HBaseTransactionInputFormat sees them for that session. committed() reads the table with no
 * session and sees those writes only after TransactionManager commits. The session id is the link:
 * the manager keeps a stack of transactions per session, so each test uses its own id and writes
 * rows that the other tests do not assert on.
 */
package org.apache.hadoop.hive.hbase.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos.MutationProto.MutationType;
import org.apache.hadoop.hbase.transaction.exception.LockConflictException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.Exprs;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseWritableWarpper.MutationWarpper;
import org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.lockmgr.TxnContext;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The transaction manager's store is the one a default configuration names: hbase.tmp.dir. */
public class TransactionTest {
  /**
   * Its folder becomes hbase.tmp.dir in createTable, which sets it before building the handler's
   * configuration or any table() connection.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] C = Bytes.toBytes("c");
  /**
   * A fresh manager for each test. The tests are still kept apart by session id, because
   * getOrAllocTransactionStack, which reads a session's stack, is static.
   */
  private final TransactionManager manager = new TransactionManager();

  @BeforeClass
  public static void createTable() throws Exception {
    System.setProperty("hbase.tmp.dir", folder.getRoot().getPath());
    HBaseTransactionStorageHandler handler = new HBaseTransactionStorageHandler();
    handler.setConf(new HiveConf());
    Table tbl = new Table();
    tbl.setDbName("default");
    tbl.setTableName("txn");
    tbl.setParameters(Collections.singletonMap(HBaseSerDe.HBASE_TABLE_NAME, "txn"));
    tbl.setSd(new StorageDescriptor());
    tbl.getSd().setSerdeInfo(new SerDeInfo());
    tbl.getSd().getSerdeInfo().setParameters(Collections.singletonMap(HBaseSerDe.HBASE_COLUMNS_MAPPING, Exprs.MAPPING));
    // Creating the table through the meta hook is what marks family f with THEMIS_ENABLE, as the
    // first test checks.
    handler.getMetaHook().preCreateTable(tbl);
    // Seed rows are written straight to HBase, outside any transaction, so they are committed data
    // from the start; only r1 and r2 change, and only when the first test commits.
    table().put(Arrays.asList(put("r1", "a"), put("r2", "b"), put("r3", "c")));
  }

  private static HTable table() throws IOException {
    return new HTable(HBaseConfiguration.create(), "txn");
  }

  private static Put put(String row, String c) {
    return new Put(Bytes.toBytes(row)).add(F, C, Bytes.toBytes(c));
  }

  /**
   * The session id picks the transaction that the formats join; an empty id, as in committed(),
   * reads outside any transaction. The nested flag is set true only together with a TxnContext
   * whose third argument is true.
   */
  private static JobConf job(String session, boolean nested) {
    JobConf job = new JobConf(new HiveConf());
    job.set(HBaseSerDe.HBASE_TABLE_NAME, "txn");
    job.set(HBaseSerDe.HBASE_COLUMNS_MAPPING, Exprs.MAPPING);
    job.set(HiveConf.ConfVars.HYPERBASE_TRANSACTION_SESSIONID.varname, session);
    job.setBoolean(HiveConf.ConfVars.NGMR_NESTED_TRANSACTION.varname, nested);
    return job;
  }

  private static void write(JobConf job, Mutation... mutations) throws IOException {
    RecordWriter<ImmutableBytesWritable, MutationWarpper> writer =
        new HBaseTransactionOutputFormat().getRecordWriter(null, job, "part", null);
    for (Mutation m : mutations) {
      // Each mutation is wrapped with the MutationType that matches its class, so a Delete is sent
      // as DELETE, never as PUT.
      writer.write(null, new MutationWarpper(m instanceof Put ? MutationType.PUT : MutationType.DELETE, m));
    }
    writer.close(null);
  }

  private static List<String> read(HiveHBaseTableInputFormat format, JobConf job) throws Exception {
    // One split is requested; readAll returns rows as "key=value" strings, which is the form the
    // assertions compare against.
    return Exprs.readAll(format, format.getSplits(job, 1), job);
  }

  private TxnContext begin(String session) throws Exception {
    TxnContext context = new TxnContext(session, false, false, false, false);
    manager.beginTransaction(context);
    return context;
  }

  /** The table's own rows, read outside any transaction. */
  private static List<String> committed() throws Exception {
    return read(new HiveHBaseTableInputFormat(), job("", false));
  }

  @Test
  public void writesAreSeenInTheTransactionAndReachTheTableOnCommit() throws Exception {
    Map<String, String> jobProperties = new HashMap<String, String>();
    new HBaseTransactionStorageHandler().configureOutputJobProperties(new TableDesc(new Properties()), jobProperties);
    // Hive is pointed at the transactional output format through the passthrough property.
    assertEquals(HBaseTransactionOutputFormat.class.getName(), jobProperties.get("hive.passthrough.storagehandler.of"));
    assertEquals("true", table().getTableDescriptor().getFamily(F).getValue("THEMIS_ENABLE"));

    TxnContext context = new TxnContext("s1", false, false, false, false);
    assertEquals(0, manager.beginTransaction(context).getResponseCode());
    JobConf job = job("s1", false);
    // One write call covers a new row r4, an overwrite of r1 and a delete of r2's only column,
    // f:c.
    write(job, put("r4", "d"), put("r1", "z"), new Delete(Bytes.toBytes("r2")).deleteColumns(F, C));
    assertTrue(manager.isDirty(context));
    // Inside the transaction, r1 is overwritten, r2 is gone and r4 is added, listed in key order.
    assertEquals(Arrays.asList("r1=z", "r3=c", "r4=d"), read(new HBaseTransactionInputFormat(), job));
    // Read with no session, the table still holds the seeded rows until the commit below.
    assertEquals(Arrays.asList("r1=a", "r2=b", "r3=c"), committed());

    assertEquals(0, manager.commitTransaction(context).getResponseCode());
    assertEquals(Arrays.asList("r1=z", "r3=c", "r4=d"), committed());
  }

  @Test
  public void rollbackDropsTheWrites() throws Exception {
    TxnContext context = begin("s2");
    write(job("s2", false), put("r5", "e"));
    // Response code 0 is the success value, the same one asserted on begin and commit.
    assertEquals(0, manager.rollbackTransaction(context).getResponseCode());
    assertFalse(manager.isDirty(context));
    assertFalse(committed().contains("r5=e"));
  }

  @Test
  public void nestedTransactionCannotWriteARowTheOuterOneHolds() throws Exception {
    // The third flag is true and every job sets NGMR_NESTED_TRANSACTION true, so a second begin on
    // s3 opens a transaction inside the first.
    TxnContext context = new TxnContext("s3", false, true, false, false);
    manager.beginTransaction(context);
    write(job("s3", true), put("r6", "f"));
    manager.beginTransaction(context);
    try {
      // The outer transaction's write holds r6, so the inner write must throw
      // LockConflictException.
      write(job("s3", true), put("r6", "g"));
      fail();
    } catch (LockConflictException expected) {
    }
    // Nothing holds r7, so the inner transaction may write it.
    write(job("s3", true), put("r7", "h"));
    manager.cleanTransaction(context);
  }

  @Test
  public void readerOutsideLocalModeFails() throws Exception {
    JobConf job = job("s4", false);
    // Splits are still computed; only opening the reader with the yarn framework name is expected
    // to throw IOException.
    job.set("mapreduce.framework.name", "yarn");
    HBaseTransactionInputFormat format = new HBaseTransactionInputFormat();
    try {
      format.getRecordReader(format.getSplits(job, 1)[0], job, null);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void cleanAutoStartedTransactionIsReplacedByAnExplicitBegin() throws Exception {
    TxnContext context = new TxnContext("s5", false, true, false, false);
    // No begin has happened yet, so getTransaction starts a transaction for the session.
    Object autoStarted = manager.getTransaction(context);
    manager.beginTransaction(context);
    // The explicit begin on a clean, auto-started transaction replaces it: the stack keeps one
    // entry, and that entry is a different object.
    assertEquals(1, TransactionManager.getOrAllocTransactionStack("s5").size());
    assertNotSame(autoStarted, manager.getTransaction(context));
  }

  @Test
  public void wholeRowDeleteHidesTheCommittedRowInTheTransaction() throws Exception {
    TxnContext context = begin("s6");
    // A Delete with no columns removes the whole row, so r3's committed cell disappears from the
    // transaction's view.
    write(job("s6", false), new Delete(Bytes.toBytes("r3")));
    assertFalse(read(new HBaseTransactionInputFormat(), job("s6", false)).contains("r3=c"));
    // The rollback keeps r3=c committed for the other tests.
    manager.rollbackTransaction(context);
  }

  @Test
  public void rowPutThenDeletedInOneTransactionIsGone() throws Exception {
    TxnContext context = begin("s7");
    // A put and then a delete of r8 go through one writer in that order; the delete wins both
    // inside the transaction and after the commit.
    write(job("s7", false), put("r8", "x"), new Delete(Bytes.toBytes("r8")));
    assertFalse(read(new HBaseTransactionInputFormat(), job("s7", false)).contains("r8=x"));
    manager.commitTransaction(context);
    assertFalse(committed().contains("r8=x"));
  }

  @Test
  public void readInATransactionGivesEachRowOfAPreSplitTableOnce() throws Exception {
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("presplit"));
    desc.addFamily(new HColumnDescriptor(F));
    // The table is split at "m", so a and z sit in different regions, and k, written in the
    // transaction, lands in the first region.
    new HBaseAdmin(HBaseConfiguration.create()).createTable(desc, new byte[][] { Bytes.toBytes("m") });
    new HTable(HBaseConfiguration.create(), "presplit").put(Arrays.asList(put("a", "1"), put("z", "2")));
    begin("s9");
    JobConf job = job("s9", false);
    job.set(HBaseSerDe.HBASE_TABLE_NAME, "presplit");
    write(job, put("k", "3"));
    // Each row must appear once and in key order, with no duplicates at the region boundary.
    assertEquals(Arrays.asList("a=1", "k=3", "z=2"), read(new HBaseTransactionInputFormat(), job));
  }

  @Test
  public void keyOnlyReadInATransactionSeesItsWrites() throws Exception {
    TxnContext context = begin("s10");
    JobConf job = job("s10", false);
    write(job, put("r9", "x"));
    // Only column 0, the key, is projected, yet the transaction's own row must still be listed.
    ColumnProjectionUtils.setReadColumnIDs(job, Arrays.asList(0));
    assertTrue(read(new HBaseTransactionInputFormat(), job).contains("r9=x"));
    manager.rollbackTransaction(context);
  }
}
