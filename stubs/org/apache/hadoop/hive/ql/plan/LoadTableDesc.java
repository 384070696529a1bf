// Stand-in for the host engine's LoadTableDesc: a load of files from a source path into a table.
package org.apache.hadoop.hive.ql.plan;

import java.io.Serializable;

import org.apache.hadoop.fs.Path;

public class LoadTableDesc implements Serializable {
  private static final long serialVersionUID = 1L;
  // Kept as text: Hadoop 2.7's Path is not Serializable.
  private final String sourcePath;
  private final TableDesc table;

  public LoadTableDesc(Path sourcePath, TableDesc table) {
    this.sourcePath = sourcePath == null ? null : sourcePath.toString();
    this.table = table;
  }

  public Path getSourcePath() {
    return sourcePath == null ? null : new Path(sourcePath);
  }

  public TableDesc getTable() {
    return table;
  }
}
