// Stand-in for the host engine's MoveTask: the stage that moves a job's output into a table.
package org.apache.hadoop.hive.ql.exec;

import org.apache.hadoop.hive.ql.plan.MoveWork;

public abstract class MoveTask extends Task<MoveWork> {
}
