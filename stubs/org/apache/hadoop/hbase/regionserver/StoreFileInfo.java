// Stand-in for the host store's StoreFileInfo: a reference file is named <file>.<parent region>.
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.fs.Path;

public class StoreFileInfo {
  public static boolean isReference(Path path) {
    // Any inner dot counts; HBase checks a stricter pattern.
    return path.getName().indexOf('.') > 0;
  }

  /** The parent region's file that the reference in a daughter region points at. */
  public static Path getReferredToFile(Path reference) {
    String name = reference.getName();
    int dot = name.indexOf('.');
    Path familyDir = reference.getParent();
    Path tableDir = familyDir.getParent().getParent();
    return new Path(new Path(new Path(tableDir, name.substring(dot + 1)), familyDir.getName()), name.substring(0, dot));
  }
}
