// Stand-in for the host engine's MoveWork: the work of a move stage.
package org.apache.hadoop.hive.ql.plan;

import java.io.Serializable;

public class MoveWork implements Serializable {
  private static final long serialVersionUID = 1L;
  private final LoadTableDesc loadTableWork;

  public MoveWork(LoadTableDesc loadTableWork) {
    this.loadTableWork = loadTableWork;
  }

  public LoadTableDesc getLoadTableWork() {
    return loadTableWork;
  }
}
