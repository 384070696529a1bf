/*
 * Interface for a planner that first builds a CBOContext from the same inputs that class stores,
 * then turns a base Scan and that context into an array of Scans. PredicateStats gives the three
 * outcomes a context can record.
 */
package org.apache.hadoop.hive.hbase.hyperbase.predicate;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.mapred.JobConf;

public interface PredicateCBO {
  CBOContext newCBOContext(JobConf conf,
                                List<IndexSearchCondition> conditions,
                                Map<String, HBasePrimitiveColumn> primitiveColumns,
                                String hbasetableName,
                                String[] sortedColumn,
                                boolean[] desc);

  Scan[] getCBOScan(JobConf conf, Scan scan, CBOContext context);

  public enum PredicateStats {
    NoMatch, Unknown, Matched
  }

  /**
   * Configuration key string exposed as a shared constant.
   */
  public static final String PredicateCBOChooseAlgKey = "hyperbase.predicate.cbo.alg";
}
