// Stand-in for the host store's LoadIncrementalHFiles: loads a folder of bulk-load files, one
// sub-folder per family, into the table's regions.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadIncrementalHFiles {
  private final Configuration conf;

  public LoadIncrementalHFiles(Configuration conf) {
    this.conf = conf;
  }

  public void doBulkLoad(Path hfofDir, HTable table) throws IOException {
    FileSystem fs = hfofDir.getFileSystem(conf);
    for (FileStatus familyDir : fs.listStatus(hfofDir)) {
      String family = familyDir.getPath().getName();
      if (!familyDir.isDirectory() || family.startsWith("_") || family.startsWith(".")) {
        continue;
      }
      if (!table.getTableDescriptor().hasFamily(Bytes.toBytes(family))) {
        throw new IOException("Unmatched family name in bulk load folder: " + family);
      }
      for (FileStatus file : fs.listStatus(familyDir.getPath())) {
        if (!file.getPath().getName().startsWith(".")) {
          // This rewrites each cell through the table, whereas HBase's LoadIncrementalHFiles moves
          // the files into the regions' stores and splits any file that crosses a region boundary.
          table.writeCells(HFile.createReader(fs, file.getPath(), null, conf).readAll());
        }
      }
    }
  }
}
