// Stand-in for the host store's FSTableDescriptors: reads and writes a table's .tableinfo.
package org.apache.hadoop.hbase.util;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;

public class FSTableDescriptors {
  /**
   * One fixed name; HBase keeps numbered .tableinfo files, reading the newest.
   */
  public static final String TABLEINFO_FILE = ".tableinfo";

  public static HTableDescriptor getTableDescriptorFromFs(FileSystem fs, Path tableDir) throws IOException {
    FSDataInputStream in = fs.open(new Path(tableDir, TABLEINFO_FILE));
    try {
      HTableDescriptor htd = new HTableDescriptor();
      htd.readFields(in);
      return htd;
    } finally {
      in.close();
    }
  }

  public static void createTableDescriptorForTableDirectory(FileSystem fs, Path tableDir, HTableDescriptor htd)
      throws IOException {
    FSDataOutputStream out = fs.create(new Path(tableDir, TABLEINFO_FILE));
    try {
      htd.write(out);
    } finally {
      out.close();
    }
  }
}
