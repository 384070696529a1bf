// Stand-in for the host engine's StageType: the kinds of plan stages.
package org.apache.hadoop.hive.ql.plan.api;

public enum StageType {
  MAPRED, MOVE, DDL, STATS
}
