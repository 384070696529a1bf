/*
 * Tests the profiled record reader when the job names a PredicateCBO class and a reader filter
 * class. TwoScans checks the columns it receives and returns three candidate scans; its context
 * records each scan's reported time in METRICS under the scan index. SkipFirstRow drops row r1
 * from what the reader returns. BlockedFilter holds the second scan until the test has its rows.
 * The tests check that rows come from scan 0, and that a read fails when the table's files are
 * broken.
 */
package org.apache.hadoop.hive.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.hbase.hyperbase.predicate.CBOContext;
import org.apache.hadoop.hive.hbase.hyperbase.predicate.PredicateCBO;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.mapred.JobConf;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfilableTableRecordReaderTest {
  /** One store for the class: the plug-in caches its connection per process. */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  /**
   * Maps scan index to reported time; the context writes it and the test reads it after the read.
   */
  static final Map<Integer, Long> METRICS = new ConcurrentHashMap<Integer, Long>();
  private static final byte[] F = Bytes.toBytes("f");

  /** Lets every row pass once the test has read: its scan never gives a first row before the other's. */
  public static class BlockedFilter extends Filter {
    /**
     * A single count, released by rowsComeFromThePreferredScan after its read.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    public boolean accept(Result row) {
      try {
        RELEASE.await();
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set and lets the row through.
        Thread.currentThread().interrupt();
      }
      return true;
    }
  }

  /** Candidates: column c, column d held back, and one eliminated. */
  public static class TwoScans implements PredicateCBO {
    public CBOContext newCBOContext(JobConf conf, List<IndexSearchCondition> conditions,
        Map<String, HBasePrimitiveColumn> primitiveColumns, String hbasetableName, String[] sortedColumn,
        boolean[] desc) {
      // The columns handed over include key.a and d.
      assertTrue(primitiveColumns.containsKey("key.a") && primitiveColumns.containsKey("d"));
      return new CBOContext(conf, conditions, primitiveColumns, hbasetableName, sortedColumn, desc) {
        public void updateScannerMetrics(int scanCount, long scanTime) {
          METRICS.put(scanCount, scanTime);
        }

        // Reports the data as ordered.
        public boolean isDataOrdered() {
          return true;
        }
      };
    }

    public Scan[] getCBOScan(JobConf conf, Scan scan, CBOContext context) {
      Scan blocked = new Scan().addColumn(F, Bytes.toBytes("d"));
      blocked.setFilter(new BlockedFilter());
      // Index 0 reads only c, index 1 reads only d behind the blocking filter, and index 2 is
      // null.
      return new Scan[] { new Scan().addColumn(F, Bytes.toBytes("c")), blocked, null };
    }
  }

  /** Rejects the first row. */
  public static class SkipFirstRow extends ProfilableTableRecordReaderFilter {
    public boolean filter(Result value) {
      return !Bytes.toString(value.getRow()).equals("r1");
    }

    /**
     * Returns a fresh instance, so each copy is separate.
     */
    public ProfilableTableRecordReaderFilter newCopy() {
      return new SkipFirstRow();
    }
  }

  /** The job of a profiled read of the table, which holds rows r1 to r3. */
  private JobConf profiledRead(String name) throws Exception {
    JobConf job = Exprs.scanJob(folder.getRoot(), name);
    // Both classes are named in the job by their full class names.
    job.set(PredicateCBO.PredicateCBOChooseAlgKey, TwoScans.class.getName());
    job.set(HiveHBaseTableInputFormat.CBO_RECORD_READER_FILTER, SkipFirstRow.class.getName());
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
    desc.addFamily(new HColumnDescriptor("f"));
    new HBaseAdmin(job).createTable(desc);
    HTable table = new HTable(job, name);
    // Each value is the column letter followed by the row key, so cr2 can only come from column c.
    for (String row : new String[] { "r1", "r2", "r3" }) {
      table.put(new Put(Bytes.toBytes(row)).add(F, Bytes.toBytes("c"), Bytes.toBytes("c" + row))
          .add(F, Bytes.toBytes("d"), Bytes.toBytes("d" + row)));
    }
    return job;
  }

  @Test
  public void rowsComeFromThePreferredScan() throws Exception {
    JobConf job = profiledRead("cbo");
    HiveHBaseTableInputFormat format = new HiveHBaseTableInputFormat();
    List<String> rows = Exprs.readAll(format, format.getSplits(job, 1), job);
    // Frees the blocked scan once the rows are in hand.
    BlockedFilter.RELEASE.countDown();
    // SkipFirstRow drops r1, and cr2 and cr3 show the rows came from scan 0.
    assertEquals(Arrays.asList("r2=cr2", "r3=cr3"), rows);
    // Scan 0 reports a time of at least zero, while scans 1 and 2 both report -1.
    assertTrue(METRICS.get(0) >= 0);
    assertEquals(-1L, (long) METRICS.get(1));
    assertEquals(-1L, (long) METRICS.get(2));
  }

  /** The timeout only ends a hang. */
  @Test(timeout = 60000)
  public void aReadFailsWhenEveryScanFails() throws Exception {
    JobConf job = profiledRead("cbofail");
    // Damages the table's files so that every candidate scan fails.
    Exprs.breakStoreFiles(new File(folder.getRoot(), "cbofail"));
    HiveHBaseTableInputFormat format = new HiveHBaseTableInputFormat();
    try {
      Exprs.readAll(format, format.getSplits(job, 1), job);
      fail();
    } catch (IOException expected) {
    }
  }
}
