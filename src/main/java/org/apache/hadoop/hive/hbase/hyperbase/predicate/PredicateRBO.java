/*
 * Single-method interface that takes index search conditions with the column map and table name
 * and returns a rewritten list of conditions.
 */
package org.apache.hadoop.hive.hbase.hyperbase.predicate;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.hbase.hyperbase.schema.HBasePrimitiveColumn;
import org.apache.hadoop.hive.ql.index.IndexSearchCondition;
import org.apache.hadoop.mapred.JobConf;

public interface PredicateRBO {
  List<IndexSearchCondition> rewriteIndexSearchCondition(JobConf conf,
                 List<IndexSearchCondition> conditions,
                 Map<String, HBasePrimitiveColumn> primitiveColumns,
                 String hbasetableName);
}
