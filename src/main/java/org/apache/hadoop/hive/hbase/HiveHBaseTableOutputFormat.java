/*
 * Writes mutations to an HBase table under the old mapred output API. getRecordWriter opens the
 * table named by HBaseSerDe.HBASE_TABLE_NAME in the job. It returns a writer that hands each
 * value's mutation to TableOutputFormat.write and closes the table when closed. checkOutputSpecs
 * runs separately to reject a job whose table name is unset or whose table does not exist. It
 * opens an HBaseAdmin only for that check.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

/**
 * Writes each row's Put or Delete, as HBaseSerDe serialized it, to the job's HBase table.
 */
public class HiveHBaseTableOutputFormat extends TableOutputFormat<ImmutableBytesWritable>
    implements OutputFormat<ImmutableBytesWritable, HBaseWritableWarpper.MutationWarpper> {

  @Override
  public RecordWriter<ImmutableBytesWritable, HBaseWritableWarpper.MutationWarpper> getRecordWriter(
      FileSystem ignored, JobConf job, String name, Progressable progress) throws IOException {
    String hbaseTableName = job.get(HBaseSerDe.HBASE_TABLE_NAME);
    final HTable table = HBaseUtils.createHTable(job, hbaseTableName);
    // createHTable may return null, so failing here stops the task before write could reach a null
    // table.
    if (table == null) {
      throw new IOException("Cannot open HBase table " + hbaseTableName);
    }
    return new RecordWriter<ImmutableBytesWritable, HBaseWritableWarpper.MutationWarpper>() {
      // The key is not used; the row key travels inside the mutation itself.
      public void write(ImmutableBytesWritable key, HBaseWritableWarpper.MutationWarpper value) throws IOException {
        TableOutputFormat.write(table, value.getMutation());
      }

      public void close(Reporter reporter) {
        // The writer owns the table it opened, and closing the writer closes that table.
        table.close();
      }
    };
  }

  @Override
  public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
    String hbaseTableName = job.get(HBaseSerDe.HBASE_TABLE_NAME);
    HBaseAdmin admin = new HBaseAdmin(HBaseUtils.getHBaseConfiguration(job, hbaseTableName));
    try {
      // The null check runs first so tableExists is never called with a null name; the finally
      // block closes admin on both outcomes.
      if (hbaseTableName == null || !admin.tableExists(hbaseTableName)) {
        throw new IOException("HBase table " + hbaseTableName + " does not exist");
      }
    } finally {
      admin.close();
    }
  }
}
