// Stand-in for the host store's HRegionLocation: every region of the local store is served by localhost.
package org.apache.hadoop.hbase;

/**
 * Holds no port, unlike HBase's HRegionLocation.
 */
public class HRegionLocation {
  private final HRegionInfo regionInfo;
  private final String hostname;

  public HRegionLocation(HRegionInfo regionInfo, String hostname) {
    this.regionInfo = regionInfo;
    this.hostname = hostname;
  }

  public HRegionInfo getRegionInfo() {
    return regionInfo;
  }

  public String getHostname() {
    return hostname;
  }

  @Override
  public String toString() {
    return "region=" + regionInfo + ", hostname=" + hostname;
  }
}
