// Stand-in for the host store's HRegionFileSystem: reads and writes a region's .regioninfo.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;

public class HRegionFileSystem {
  public static final String REGION_INFO_FILE = ".regioninfo";

  public static HRegionInfo loadRegionInfoFileContent(FileSystem fs, Path regionDir) throws IOException {
    FSDataInputStream in = fs.open(new Path(regionDir, REGION_INFO_FILE));
    try {
      HRegionInfo hri = new HRegionInfo();
      // Writable format here, unlike HBase's protobuf-prefixed one.
      hri.readFields(in);
      return hri;
    } finally {
      in.close();
    }
  }

  public static void writeRegionInfoFileContent(FileSystem fs, Path regionDir, HRegionInfo hri) throws IOException {
    FSDataOutputStream out = fs.create(new Path(regionDir, REGION_INFO_FILE));
    try {
      hri.write(out);
    } finally {
      out.close();
    }
  }
}
