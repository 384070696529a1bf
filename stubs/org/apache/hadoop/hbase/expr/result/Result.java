// Stand-in for the host store's expression Result: a constant value an expression is built from.
package org.apache.hadoop.hbase.expr.result;

import java.io.Serializable;

public interface Result extends Serializable {
}
