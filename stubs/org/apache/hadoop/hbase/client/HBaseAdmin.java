// Stand-in for the host store's HBaseAdmin: creates and deletes tables of the store kept under
// hbase.rootdir, and light snapshots (a copy of a table's files under <table>/.snapshot/<name>).
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;

import com.google.protobuf.ServiceException;

public class HBaseAdmin {
  private final Configuration conf;
  private final Path rootDir;
  private final FileSystem fs;

  public HBaseAdmin(Configuration conf) throws IOException {
    this.conf = conf;
    this.rootDir = FSUtils.getRootDir(conf);
    this.fs = rootDir.getFileSystem(conf);
  }

  public boolean tableExists(String tableName) throws IOException {
    return tableExists(TableName.valueOf(tableName));
  }

  public boolean tableExists(TableName tableName) throws IOException {
    return fs.exists(new Path(FSUtils.getTableDir(rootDir, tableName), FSTableDescriptors.TABLEINFO_FILE));
  }

  public void createTable(HTableDescriptor desc) throws IOException {
    createTable(desc, null);
  }

  /** One region per interval between the sorted split keys. */
  public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    // No split keys are checked here, so any keys become region bounds, while HBase's createTable
    // throws IllegalArgumentException for an empty or duplicate split key.
    if (tableExists(desc.getTableName())) {
      throw new IOException("Table " + desc.getNameAsString() + " already exists");
    }
    Path tableDir = FSUtils.getTableDir(rootDir, desc.getTableName());
    int regions = splitKeys == null ? 1 : splitKeys.length + 1;
    for (int i = 0; i < regions; i++) {
      HRegionInfo hri = new HRegionInfo(desc.getTableName(), i == 0 ? HConstants.EMPTY_START_ROW : splitKeys[i - 1],
          i == regions - 1 ? HConstants.EMPTY_END_ROW : splitKeys[i]);
      HRegionFileSystem.writeRegionInfoFileContent(fs, new Path(tableDir, hri.getEncodedName()), hri);
      for (HColumnDescriptor family : desc.getFamilies()) {
        fs.mkdirs(HStore.getStoreHomedir(tableDir, hri.getEncodedName(), family.getName()));
      }
    }
    FSTableDescriptors.createTableDescriptorForTableDirectory(fs, tableDir, desc);
  }

  public void deleteTable(String tableName) throws IOException {
    // The table directory goes at once, whatever the table's state, while HBase's deleteTable
    // throws TableNotDisabledException unless the table was disabled first.
    fs.delete(FSUtils.getTableDir(rootDir, TableName.valueOf(tableName)), true);
  }

  private Path snapshotDir(String snapshotName, TableName tableName) {
    return new Path(FSUtils.getTableDir(rootDir, tableName), ".snapshot/" + snapshotName.trim());
  }

  public void ligthWeigthSnapshot(String snapshotName, TableName tableName) throws IOException, ServiceException {
    Path tableDir = FSUtils.getTableDir(rootDir, tableName);
    Path snapshot = snapshotDir(snapshotName, tableName);
    fs.delete(snapshot, true);
    fs.mkdirs(snapshot);
    for (FileStatus status : fs.listStatus(tableDir)) {
      if (!status.getPath().getName().equals(".snapshot")) {
        FileUtil.copy(fs, status.getPath(), fs, new Path(snapshot, status.getPath().getName()), false, conf);
      }
    }
  }

  public void ligthWeightDeleteSnapshot(String snapshotName, TableName tableName) throws IOException, ServiceException {
    fs.delete(snapshotDir(snapshotName, tableName), true);
  }

  /**
   * Does nothing, while HBase's HBaseAdmin.close releases its connection.
   */
  public void close() {
  }
}
