// Stand-in for the host store's ExprInterface: an expression evaluated over the cells of one row.
package org.apache.hadoop.hbase.expr;

import java.io.Serializable;

import org.apache.hadoop.hbase.client.Result;

public interface ExprInterface extends Serializable {
  /** A variable gives the column's byte[] value (null when absent), a constant its
   *  expr.result.Result, a predicate a Boolean. */
  Object evaluate(Result row);
}
