// Stand-in for the host store's TableOutputFormat: puts and deletes written to the table that
// OUTPUT_TABLE names.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableOutputFormat<KEY> extends OutputFormat<KEY, Mutation> {
  public static final String OUTPUT_TABLE = "hbase.mapred.outputtable";

  /** Writes one Put or Delete to the table. */
  public static void write(HTable table, Mutation mutation) throws IOException {
    if (mutation instanceof Put) {
      table.put((Put) mutation);
    } else if (mutation instanceof Delete) {
      table.delete((Delete) mutation);
    } else {
      throw new IOException("Pass a Delete or a Put");
    }
  }

  @Override
  public RecordWriter<KEY, Mutation> getRecordWriter(TaskAttemptContext context) throws IOException {
    Configuration conf = HBaseConfiguration.create(context.getConfiguration());
    final HTable table = new HTable(conf, conf.get(OUTPUT_TABLE));
    return new RecordWriter<KEY, Mutation>() {
      public void write(KEY key, Mutation value) throws IOException {
        TableOutputFormat.write(table, value);
      }

      public void close(TaskAttemptContext context) {
        table.close();
      }
    };
  }

  @Override
  public void checkOutputSpecs(JobContext context) {
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException, InterruptedException {
    return new TableOutputCommitter();
  }
}
