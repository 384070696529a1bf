/*
 * Abstract bundle of inputs for one planning round: job configuration, search conditions, column
 * map, table name and sort columns with their directions, all stored as-is by the constructor in
 * public fields. predicateStats starts as Unknown. Subclasses supply how scanner counts and times
 * are recorded and whether the data comes back ordered.
 */
package org.apache.hadoop.hive.hbase.hyperbase.predicate;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.mapred.JobConf;

public abstract class CBOContext {
  public JobConf conf;
  public List<IndexSearchCondition> conditions;
  public Map<String, HBasePrimitiveColumn> primitiveColumns;
  public String hbasetableName;

  /**
   * Starts as Unknown until something assigns NoMatch or Matched.
   */
  public PredicateCBO.PredicateStats predicateStats = PredicateCBO.PredicateStats.Unknown;

  public String[] sortedColumn;
  public boolean[] desc;

  public CBOContext(JobConf conf,
      List<IndexSearchCondition> conditions,
      Map<String, HBasePrimitiveColumn> primitiveColumns,
      String hbasetableName,
      String[] sortedColumn,
      boolean[] desc) {
    this.conf = conf;
    this.conditions = conditions;
    this.primitiveColumns = primitiveColumns;
    this.hbasetableName = hbasetableName;
    this.sortedColumn = sortedColumn;
    this.desc = desc;
  }

  public abstract void updateScannerMetrics(int scanCount, long scanTime);

  public abstract boolean isDataOrdered();
}
