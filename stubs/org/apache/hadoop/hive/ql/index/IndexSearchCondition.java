// Stand-in for the host engine's IndexSearchCondition: a column compared with a constant, pushed to storage.
package org.apache.hadoop.hive.ql.index;

import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;

public class IndexSearchCondition {
  private final ExprNodeColumnDesc columnDesc;
  private final String comparisonOp;
  private final ExprNodeConstantDesc constantDesc;
  private final ExprNodeDesc comparisonExpr;

  public IndexSearchCondition(ExprNodeColumnDesc columnDesc, String comparisonOp,
      ExprNodeConstantDesc constantDesc, ExprNodeDesc comparisonExpr) {
    this.columnDesc = columnDesc;
    this.comparisonOp = comparisonOp;
    this.constantDesc = constantDesc;
    this.comparisonExpr = comparisonExpr;
  }

  public ExprNodeColumnDesc getColumnDesc() {
    return columnDesc;
  }

  public String getComparisonOp() {
    return comparisonOp;
  }

  public ExprNodeConstantDesc getConstantDesc() {
    return constantDesc;
  }

  public ExprNodeDesc getComparisonExpr() {
    return comparisonExpr;
  }

  @Override
  public String toString() {
    return comparisonExpr.getExprString();
  }
}
