/*
 * Bulk-loads HFiles written by an earlier job into an HBase table, as a Hive move stage. execute
 * reads the table name and a temporary output subdirectory from the table properties. It descends
 * up to five levels below that path until it finds entries whose names start with "attempt". It
 * then renames each attempt/family/file to sourcePath/family/file on a pool of 20 threads.
 * MoveThread workers set the shared moveFailed flag on any rename error, and execute checks it
 * after the pool ends. LoadIncrementalHFiles then loads sourcePath and the directory is deleted;
 * any exception makes execute return 1 instead of 0.
 */
package org.apache.hadoop.hive.hbase;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.exec.MoveTask;
import org.apache.hadoop.hive.ql.plan.LoadTableDesc;
import org.apache.hadoop.hive.ql.plan.MoveWork;
import org.apache.hadoop.hive.ql.plan.api.StageType;
import org.apache.hadoop.util.StringUtils;

public class BulkLoadMoveTask extends MoveTask {

  private static final FsPermission ALL_PERMISSION = new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL);

  private static final Log LOG = LogFactory.getLog(BulkLoadMoveTask.class);

  /**
   * Number of threads in the pool that performs the renames in execute.
   */
  public final static int HYPERBASE_BULKLOAD_THREAD_POOL_SIZE = 20;

  /**
   * Assigned in execute from the table's HBase table-name property; its configuration is also used
   * to open the file system and the loader.
   */
  private HTable htable = null;

  /**
   * Written by pool threads in MoveThread.run and read by execute once the pool has terminated;
   * volatile makes each worker's write visible to the thread running execute.
   */
  private volatile boolean moveFailed = false;

  public BulkLoadMoveTask() {
    super();
  }

  public BulkLoadMoveTask(String tableName, Configuration conf)
      throws IOException {
    super();
    htable = new HTable(conf, tableName);
  }

  /**
   * Grants read, write and execute to owner, group and others on p, then recurses into each
   * subdirectory from listStatus and sets the same permission on every file found.
   */
  private static void setAllPermissionRecursive(FileSystem fs, Path p) throws IOException {
    fs.setPermission(p, ALL_PERMISSION);
    for(FileStatus status : fs.listStatus(p)) {
      if(status.isDirectory()) {
        setAllPermissionRecursive(fs, status.getPath());
      } else {
        fs.setPermission(status.getPath(), ALL_PERMISSION);
      }
    }
  }

  @Override
  public int execute(DriverContext driverContext) {
    try {
      // Only the load-table part of the MoveWork is used; it supplies both the table properties
      // and the job's source path.
      LoadTableDesc ltd = ((MoveWork) work).getLoadTableWork();

      String tableName = ltd.getTable().getProperties().getProperty(HBaseSerDe.HBASE_TABLE_NAME);
      htable = new HTable(this.conf, tableName);

      // The property value is resolved as a child of the load's source path; the renames and the
      // bulk load both work inside this directory.
      Path sourcePath = new Path(ltd.getSourcePath(), ltd.getTable().getProperties()
          .getProperty(HiveConf.ConfVars.HYPERBASE_BULKLOAD_TMP_OUPTPUT_PATH.varname));

      LOG.info("Execute bulkload in tmp dir " + sourcePath + " with table " + tableName +
        ". Not set permission.");

      // The file system is resolved with the HBase table's configuration, so sourcePath must be
      // reachable from it. It is an instance of its own, not the process's shared one, so that
      // closing it leaves the shared one open.
      FileSystem fs = FileSystem.newInstance(sourcePath.toUri(), htable.getConfiguration());

      // A missing directory means the job wrote no output, so the stage succeeds with 0 and loads
      // nothing.
      if (!fs.exists(sourcePath)) {
        LOG.warn("Empty path for " + sourcePath + ", result is empty!");
        fs.close();
        return 0;
      }

      // get the taskfolder generated in _tmp.-ext-XXXXX; it may be nested several levels deep
      Path srcDir = new Path(sourcePath.toUri());
      FileStatus[] taskDirs = null;
      int i = 0;
      // Example: if sourcePath holds only X, and X holds attempt_a and attempt_b, the first pass
      // moves srcDir to X and the second takes both attempt entries as taskDirs. An empty listing
      // still uses up one pass, and if five passes end without an attempt entry, taskDirs stays
      // null and no renames run.
      while (i < 5) {
        FileStatus[] files = fs.listStatus(srcDir);
        if (files != null && files.length != 0) {
          FileStatus tmpFile = null;
          // With several entries, the first one not named partitions_ decides the step, but the
          // whole listing becomes taskDirs when that entry starts with "attempt".
          if (files.length > 1) {
            for (FileStatus file : files) {
              if(!file.getPath().getName().startsWith("partitions_")) {
                tmpFile = file;
                break;
              }
            }
          } else {
            tmpFile = files[0];
          }
          if(tmpFile.getPath().getName().startsWith("attempt")) {
            taskDirs = files;
            break;
          } else {
            srcDir = tmpFile.getPath();
          }
        }
        i++;
      }

      // move the files of each task into per-family dirs under sourcePath
      if (null != taskDirs) {
        ExecutorService pool = Executors.newFixedThreadPool(HYPERBASE_BULKLOAD_THREAD_POOL_SIZE);
        // Family names already seen across all tasks, so the exists and mkdirs check runs once per
        // family.
        Set<String> createdFamilies = new TreeSet<String>();
        for (FileStatus taskDir : taskDirs) {
          FileStatus[] familyDirs = fs.listStatus(taskDir.getPath());
          for (FileStatus familyDir : familyDirs) {
            // Example: sourcePath/X/attempt_a/cf/f1 is renamed to sourcePath/cf/f1, the
            // family-per-directory layout that the loader reads.
            Path familyPath = new Path(sourcePath, familyDir.getPath().getName());
            if (!createdFamilies.contains(familyDir.getPath().getName())) {
              if (!fs.exists(familyPath)) {
                fs.mkdirs(familyPath);
              }
              createdFamilies.add(familyDir.getPath().getName());
            }
            for (FileStatus regionFile : fs.listStatus(familyDir.getPath())) {
              Path newPath = new Path(familyPath, regionFile.getPath().getName());
              // The rename runs asynchronously, so this log line is written when the move is
              // queued, not when it completes.
              pool.execute(new MoveThread(fs, regionFile.getPath(), newPath));
              LOG.info("Rename file " + regionFile.getPath() + " to " + newPath);
            }
          }
        }
        // Every rename has to finish before doBulkLoad reads the family directories; a failed
        // rename fails the stage before the load.
        pool.shutdown();
        // Polls once a second until every queued rename has run; shutdown lets queued tasks finish
        // but accepts no new ones.
        while (!pool.isTerminated()) {
          Thread.sleep(1000);
        }
        if (moveFailed) {
          throw new IOException("Some files could not be moved into " + sourcePath);
        }
      }

      // start bulkload
      long startBulkLoad = System.currentTimeMillis();

      // LoadIncrementalHFiles reads sourcePath as one subdirectory per column family holding
      // HFiles.
      LoadIncrementalHFiles loader = new LoadIncrementalHFiles(htable.getConfiguration());
      loader.doBulkLoad(sourcePath, htable);

      long stopBulkLoad = System.currentTimeMillis();
      LOG.info("End bulkload for table " + tableName + ". During " + (stopBulkLoad-startBulkLoad) + "ms.");

      // The temporary directory is removed recursively only after a successful load; the file
      // system instance and the table are closed after it.
      fs.delete(sourcePath, true);
      fs.close();
      htable.close();
      LOG.info("Delete sourcePath " + sourcePath);

    } catch (Exception e) {
      // Every failure in the steps above, including the failed-move IOException, ends here and
      // makes the stage return 1.
      console.printError("Failed with exception " + e.getMessage(), "\n"
          + StringUtils.stringifyException(e));
 
      return (1);
    }

    return (0);
  }

  /**
   * Renames one file; errors are logged and marked so the other moves in the pool keep going and
   * the stage fails after them.
   */
  public class MoveThread implements Runnable {
    private FileSystem fs;
    private Path from;
    private Path to;

    MoveThread(FileSystem fs, Path from, Path to) {
      this.fs = fs;
      this.from = from;
      this.to = to;
    }

    @Override
    public void run() {
      try {
        // A false return is turned into an exception so that both kinds of failure set moveFailed
        // through the same path.
        if (!fs.rename(from, to)) {
          throw new IOException("rename returned false");
        }
      } catch (Exception e) {
        LOG.error("Can not move file " + from + " to " + to + "." + e);
        moveFailed = true;
      }
    }

  }

  public class SerPermissionThread implements Runnable {
    private FileSystem fs;
    private Path p;
    private FsPermission per;

    SerPermissionThread(FileSystem fs, Path p, FsPermission per) {
      this.fs = fs;
      this.p = p;
      this.per = per;
    }

    @Override
    public void run() {
    }

  }

  /**
   * Reports the stage as a MOVE stage, the same type as its parent.
   */
  @Override
  public StageType getType() {
    return StageType.MOVE;
  }

  @Override
  public String getName() {
    return "MOVE";
  }
}
