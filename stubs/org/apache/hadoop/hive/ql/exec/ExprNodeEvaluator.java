// Stand-in for the host engine's ExprNodeEvaluator: evaluates an expression over a row.
package org.apache.hadoop.hive.ql.exec;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;

public abstract class ExprNodeEvaluator<T extends ExprNodeDesc> {
  protected final T expr;

  public ExprNodeEvaluator(T expr) {
    this.expr = expr;
  }

  /** Prepares for rows described by rowInspector; returns the inspector of the results. */
  public abstract ObjectInspector initialize(ObjectInspector rowInspector) throws HiveException;

  public abstract Object evaluate(Object row) throws HiveException;
}
