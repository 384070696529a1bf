// Stand-in for the host store's ExprFilter: keeps rows over which its expression holds.
package org.apache.hadoop.hbase.filter;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.expr.ExprInterface;

public class ExprFilter extends Filter {
  private final ExprInterface expr;

  public ExprFilter(ExprInterface expr) {
    this.expr = expr;
  }

  @Override
  public boolean accept(Result row) {
    return Boolean.TRUE.equals(expr.evaluate(row));
  }

  @Override
  public String toString() {
    return "ExprFilter " + expr;
  }
}
