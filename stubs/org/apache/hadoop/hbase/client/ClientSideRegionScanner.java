// Stand-in for the host store's ClientSideRegionScanner: reads one region straight from its files.
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;

public class ClientSideRegionScanner extends AbstractClientScanner {
  private RegionScanner scanner;

  public ClientSideRegionScanner(Configuration conf, FileSystem fs, Path tableDir, HTableDescriptor htd,
      HRegionInfo hri, Scan scan, Object scanMetrics, boolean readOnly) throws IOException {
    HRegion region = new HRegion(tableDir, null, fs, conf, hri, htd, null);
    region.initialize();
    scanner = region.getScanner(scan);
  }

  @Override
  public Result next() throws IOException {
    if (scanner == null) {
      return null;
    }
    List<Cell> cells = new ArrayList<Cell>();
    scanner.nextRaw(cells, -1);
    return cells.isEmpty() ? null : Result.create(cells);
  }

  @Override
  public void close() {
    // This only drops the scanner reference, while HBase's ClientSideRegionScanner also closes its
    // region scanner and the region.
    scanner = null;
  }
}
