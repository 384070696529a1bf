// Stand-in for the host store's TableOutputCommitter: writes go straight to the table, so there is
// nothing to set up or commit.
package org.apache.hadoop.hbase.mapreduce;

import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableOutputCommitter extends OutputCommitter {
  public void setupJob(JobContext jobContext) {
  }

  public void setupTask(TaskAttemptContext taskContext) {
  }

  public boolean needsTaskCommit(TaskAttemptContext taskContext) {
    return false;
  }

  public void commitTask(TaskAttemptContext taskContext) {
  }

  public void abortTask(TaskAttemptContext taskContext) {
  }
}
